/*
 * Reads the banner lists from the config; each banner takes an image, a link and a display time,
 * and a missing key gives "" or 0.
 */
package com.telvenia.radioxdevel.models;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A house banner; duration is in seconds, 0 meaning the config's banner delay.
 */
public class Banner {

    public String imageUrl;
    public String link;
    public int duration;

    private Banner(JSONObject json) {
        imageUrl = json.optString("ImageUrl");
        link = json.optString("Link");
        // A missing Duration gives 0, which selects the config's banner delay.
        duration = json.optInt("Duration");
    }

    /** The rotating banners under the tabs. */
    public static ArrayList<Banner> parseBanners(JSONObject json) throws JSONException {
        // Throws when the "Banners" array is missing or when one of its items is not an object; an
        // empty array gives an empty list.
        return JsonGroups.list(json.getJSONArray("Banners"), Banner::new);
    }

    /** The dashboard's banners: the first one's image and link stand in for a missing show. */
    public static ArrayList<Banner> parseDashboardBanners(JSONObject json) throws JSONException {
        return JsonGroups.list(json.getJSONArray("DashboardBanners"), Banner::new);
    }
}
