/*
 * Reads the frequencies feed into description-and-frequency pairs in the feed's order.
 */
package com.telvenia.radioxdevel.models;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class FrequencyItem {

    public String description;
    public String frequency;

    private FrequencyItem(JSONObject json) {
        // Both keys are optional; a missing one gives "".
        description = json.optString("Description");
        frequency = json.optString("Frequency");
    }

    /** The frequencies feed: {"Items": [...]}. */
    public static ArrayList<FrequencyItem> parseList(JSONObject json) throws JSONException {
        return JsonGroups.list(json.getJSONArray("Items"), FrequencyItem::new);
    }
}
