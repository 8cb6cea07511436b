/*
 * Reads news articles from a grouped feed, either kept by category or flattened into one list in
 * feed order. Each article needs a title, every other key falls back to "", and the category
 * object is kept as its raw JSON text.
 */
package com.telvenia.radioxdevel.models;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A news article. pubDate is RFC 822 ("EEE, dd MMM yyyy hh:mm:ss Z"); eventDate is shown as
 * given by the "event" source; categoryJson is the raw text of the article's category object
 * ({"content": "...", "rel": "..."}).
 */
public class NewsItem implements Serializable {

    public String title;
    public String description;
    public String link;
    public String pubDate;
    public String eventDate;
    public String categoryJson;
    public String imageUrl;
    public String videoUrl;

    private NewsItem(JSONObject json) throws JSONException {
        // Title is the one required key; an article without it makes the whole feed fail.
        title = json.getString("Title");
        description = json.optString("Description");
        link = json.optString("Link");
        pubDate = json.optString("PubDate");
        eventDate = json.optString("EventDate");
        JSONObject category = json.optJSONObject("Category");
        // Gives "" when Category is absent or is not an object, so callers never receive null.
        categoryJson = category != null ? category.toString() : "";
        imageUrl = json.optString("ImageUrl");
        videoUrl = json.optString("VideoUrl");
    }

    /** The articles by category, in the feed's order. */
    public static LinkedHashMap<String, ArrayList<NewsItem>> fromJson(JSONObject json) throws JSONException {
        // When two groups share a name, the later group's articles replace the earlier ones (see
        // JsonGroups.groups).
        return JsonGroups.groups(json, NewsItem::new);
    }

    /** Every article of the feed, category after category. */
    public static ArrayList<NewsItem> parseList(JSONObject json) throws JSONException {
        ArrayList<NewsItem> items = new ArrayList<>();
        // The LinkedHashMap keeps the feed's order, so a feed with groups A (2 items) and B (1
        // item) gives A's two and then B's one.
        for (ArrayList<NewsItem> category : fromJson(json).values()) {
            items.addAll(category);
        }
        return items;
    }
}
