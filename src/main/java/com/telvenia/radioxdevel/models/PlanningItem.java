/*
 * Reads the weekly schedule into shows by day key and tells whether a show is on at a given clock
 * time by comparing "HH:mm" strings.
 */
package com.telvenia.radioxdevel.models;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A show of the weekly schedule; startTime and endTime are zero-padded 24-hour "HH:mm".
 */
public class PlanningItem implements Serializable {

    /** The day keys, Monday first: the order of the schedule's tab names. */
    public static final List<String> DAYS = Arrays.asList("mon", "tue", "wed", "thu", "fri", "sat", "sun");

    public String title;
    public String description;
    public String startTime;
    public String endTime;
    public String imageUrl;
    public String fallbackThumbnailUrl;

    private PlanningItem(JSONObject json) throws JSONException {
        title = json.getString("Title");
        description = json.optString("Description");
        // Both times are required because isOnAt compares against them directly.
        startTime = json.getString("StartTime");
        endTime = json.getString("EndTime");
        imageUrl = json.optString("ImageUrl");
        fallbackThumbnailUrl = json.optString("FallbackThumbnailUrl");
    }

    /**
     * Whether the show is on at time, "HH:mm" like its ends, which sort as text in clock order.
     * Both ends count; a show whose end sorts before its start ends after midnight and is on from
     * its start until midnight.
     */
    public boolean isOnAt(String time) {
        // For 09:00–10:00, "10:00" is on because both ends count; for 22:00–02:00, "23:30" is on
        // because the end sorts first, but "01:00" is not, since it is before the start.
        return time.compareTo(startTime) >= 0 && (time.compareTo(endTime) <= 0 || endTime.compareTo(startTime) < 0);
    }

    /** The shows by week day, keyed "mon" to "sun"; a day the feed leaves out has an empty list. */
    public static LinkedHashMap<String, ArrayList<PlanningItem>> parseByDay(JSONObject json) throws JSONException {
        LinkedHashMap<String, ArrayList<PlanningItem>> days = JsonGroups.groups(json, PlanningItem::new);
        // Days that are added here come after the feed's own groups, so the map follows the feed's
        // order followed by the missing days, and any extra group name the feed uses is kept.
        for (String day : DAYS) {
            days.putIfAbsent(day, new ArrayList<>());
        }
        return days;
    }
}
