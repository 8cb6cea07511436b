/*
 * Reads one group of config entries into Station objects and hands out copies of that list, so the
 * stored list keeps the config's order.
 */
package com.telvenia.radioxdevel.models;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A list of config entries: channels and section buttons. The first group is the dashboard.
 */
public class ChannelGroup {

    private ArrayList<Station> stations;

    ChannelGroup(JSONObject json) throws JSONException {
        // A missing "Stations" array throws, so a group always holds a list, possibly an empty
        // one.
        stations = JsonGroups.list(json.getJSONArray("Stations"), Station::new);
    }

    /**
     * A copy: the TV dashboard puts its channel-picker entry in front of it, while button tags
     * keep indexing the config's own list.
     */
    public ArrayList<Station> getStations() {
        return new ArrayList<>(stations);
    }
}
