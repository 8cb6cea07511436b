package com.telvenia.radioxdevel.models;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A show of the weekly schedule; startTime and endTime are zero-padded 24-hour "HH:mm".
 */
public class PlanningItem implements Serializable {

    public String title;
    public String description;
    public String startTime;
    public String endTime;
    public String imageUrl;
    public String fallbackThumbnailUrl;

    private PlanningItem(JSONObject json) throws JSONException {
        title = json.getString("Title");
        description = json.optString("Description");
        startTime = json.getString("StartTime");
        endTime = json.getString("EndTime");
        imageUrl = json.optString("ImageUrl");
        fallbackThumbnailUrl = json.optString("FallbackThumbnailUrl");
    }

    /** The shows by week day, keyed "mon" to "sun"; a day the feed leaves out has an empty list. */
    public static LinkedHashMap<String, ArrayList<PlanningItem>> parseByDay(JSONObject json) throws JSONException {
        LinkedHashMap<String, ArrayList<PlanningItem>> days = JsonGroups.groups(json, PlanningItem::new);
        for (String day : new String[]{"mon", "tue", "wed", "thu", "fri", "sat", "sun"}) {
            days.putIfAbsent(day, new ArrayList<>());
        }
        return days;
    }
}
