/*
 * Turns a JSON array, or a JSON object holding named groups, into lists of parsed items, with each
 * feed type passing its own item parser. The item order is kept, and so is the group order of the
 * first appearance of each name.
 */
package com.telvenia.radioxdevel.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The two shapes the server's feeds share (stubs/data/FORMAT.md): a list of items, and named
 * groups {"Groups": [{"Name": ..., "Items": [...]}]} kept in the server's order.
 */
final class JsonGroups {

    /**
     * Allows a JSONException from an item to pass out of list and groups unchanged, so one bad
     * item fails the whole feed.
     */
    interface ItemParser<T> {
        T parse(JSONObject item) throws JSONException;
    }

    static <T> ArrayList<T> list(JSONArray items, ItemParser<T> parser) throws JSONException {
        ArrayList<T> list = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            // getJSONObject throws when an element is not an object, so mixed arrays are refused.
            list.add(parser.parse(items.getJSONObject(i)));
        }
        return list;
    }

    static <T> LinkedHashMap<String, ArrayList<T>> groups(JSONObject json, ItemParser<T> parser) throws JSONException {
        LinkedHashMap<String, ArrayList<T>> groups = new LinkedHashMap<>();
        JSONArray array = json.getJSONArray("Groups");
        for (int i = 0; i < array.length(); i++) {
            JSONObject group = array.getJSONObject(i);
            // A repeated group name replaces the earlier group's items but keeps the earlier
            // position in the order; a missing Name or Items throws.
            groups.put(group.getString("Name"), list(group.getJSONArray("Items"), parser));
        }
        return groups;
    }
}
