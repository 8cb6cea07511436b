/*
 * Reads a two-level podcast feed, series and then categories, into episodes and fills in the
 * series and category of each one. parseSeries does the reading and gives each audio episode its
 * mediaId; parseCategories is built on it and merges the categories that share a name across
 * series. The maps are TreeMaps, so series and categories come out sorted by name and not in the
 * feed's order. Equality by mediaId and mediaUrl lets the same episode be found again after it is
 * read a second time.
 */
package com.telvenia.radioxdevel.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * A podcast episode. The feed groups episodes by series (showName) and category; each episode
 * carries the images of both. mediaId is "podcast_id~series~category~index", the index counting
 * the category's episodes that are not videos (videos have none).
 */
public class Podcast implements Serializable {

    public String title;
    public String subtitle;
    public String description;
    public String imageUrl;
    public String coverUrl;
    public String mediaUrl;
    public String mediaType;
    public String link;
    public String videoUrl;
    public String oauthToken;
    public String showName;
    public String category;
    public String categoryThumbnailUrl;
    public String subcategoryThumbnailUrl;
    /**
     * Stays "" for episodes whose media type contains "video", because parseSeries gives an id
     * only to the other episodes.
     */
    public String mediaId = "";
    /** The song an episode stands for, or null. */
    public ChartEntry songInfo;
    private ArrayList<NewsItem2> videos;

    private Podcast(JSONObject json) throws JSONException {
        // Title is required; every other key falls back to "", so the equals and hashCode fields
        // are never null.
        title = json.getString("Title");
        subtitle = json.optString("Subtitle");
        description = json.optString("Description");
        imageUrl = json.optString("ImageUrl");
        coverUrl = json.optString("CoverUrl");
        mediaUrl = json.optString("MediaUrl");
        mediaType = json.optString("MediaType");
        link = json.optString("Link");
        videoUrl = json.optString("VideoUrl");
        oauthToken = json.optString("OAuthToken");
        JSONObject song = json.optJSONObject("SongInfo");
        // The song is read as a provider song, so it always has hasInfo set.
        songInfo = song != null ? ChartEntry.fromJson(song, true) : null;
        JSONArray videoArray = json.optJSONArray("Videos");
        // An episode without "Videos" gets an empty list, never null.
        videos = videoArray != null ? JsonGroups.list(videoArray, NewsItem2::new) : new ArrayList<>();
    }

    public ArrayList<NewsItem2> getVideos() {
        // Returns the stored list itself, so changes a caller makes show up in the episode.
        return videos;
    }

    /** The episodes by category, the categories of every series together. */
    public static TreeMap<String, ArrayList<Podcast>> parseCategories(JSONObject json) throws JSONException {
        TreeMap<String, ArrayList<Podcast>> categories = new TreeMap<>();
        for (TreeMap<String, ArrayList<Podcast>> series : parseSeries(json).values()) {
            for (Map.Entry<String, ArrayList<Podcast>> category : series.entrySet()) {
                // A category name found in several series gets one list, filled series after
                // series in series-name order.
                if (!categories.containsKey(category.getKey())) {
                    categories.put(category.getKey(), new ArrayList<Podcast>());
                }
                categories.get(category.getKey()).addAll(category.getValue());
            }
        }
        return categories;
    }

    /** The episodes by series, then by category. */
    public static TreeMap<String, TreeMap<String, ArrayList<Podcast>>> parseSeries(JSONObject json) throws JSONException {
        // The series come out sorted by name; when two series share a name, the later one replaces
        // the earlier.
        TreeMap<String, TreeMap<String, ArrayList<Podcast>>> seriesMap = new TreeMap<>();
        JSONArray seriesArray = json.getJSONArray("Groups");
        for (int i = 0; i < seriesArray.length(); i++) {
            JSONObject series = seriesArray.getJSONObject(i);
            TreeMap<String, ArrayList<Podcast>> categories = new TreeMap<>();
            JSONArray categoryArray = series.getJSONArray("Groups");
            for (int j = 0; j < categoryArray.length(); j++) {
                JSONObject category = categoryArray.getJSONObject(j);
                ArrayList<Podcast> episodes = JsonGroups.list(category.getJSONArray("Items"), Podcast::new);
                // The counter starts again in each category, so ids are unique only together with
                // the series and category names.
                int audioIndex = 0;
                for (Podcast episode : episodes) {
                    // Set after parsing because Podcast::new sees only the item, not the groups
                    // around it; a series or category without Name throws.
                    episode.showName = series.getString("Name");
                    episode.subcategoryThumbnailUrl = series.optString("ImageUrl");
                    episode.category = category.getString("Name");
                    episode.categoryThumbnailUrl = category.optString("ImageUrl");
                    // Any media type containing "video" is skipped without using up an index: for
                    // audio, video, audio the ids end in ~0, none, ~1.
                    if (!episode.mediaType.contains("video")) {
                        episode.mediaId = "podcast_id~" + episode.showName + "~" + episode.category + "~" + audioIndex++;
                    }
                }
                // Within one series, a repeated category name replaces the earlier category's
                // episodes.
                categories.put(category.getString("Name"), episodes);
            }
            seriesMap.put(series.getString("Name"), categories);
        }
        return seriesMap;
    }

    @Override
    public boolean equals(Object o) {
        // Two video episodes both have mediaId "", so they are equal whenever their mediaUrl
        // matches.
        return o instanceof Podcast && mediaId.equals(((Podcast) o).mediaId)
                && mediaUrl.equals(((Podcast) o).mediaUrl);
    }

    @Override
    public int hashCode() {
        return mediaId.hashCode() * 31 + mediaUrl.hashCode();
    }
}
