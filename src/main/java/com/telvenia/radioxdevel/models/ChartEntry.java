/*
 * Represents one song and reads it from song-info, provider or chart JSON. Identity is artist plus
 * title, and equals, hashCode and the favorite helpers all rest on that. The favorite methods read
 * the application's favorite list, change it and hand it back through updateFavoriteSongs.
 */
package com.telvenia.radioxdevel.models;

import android.content.Context;

import com.telvenia.radioxdevel.RadioTelveniaApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A song: a chart entry, the song playing or a favorite. Two entries with the same artist and
 * title are the same song.
 */
public class ChartEntry implements Serializable {

    /**
     * The "" defaults keep equals and hashCode from meeting null on entries whose fields were
     * never set.
     */
    public String artist = "";
    public String title = "";
    public String album = "";
    public String year = "";
    public String coverUrl = "";
    /** True when the song is known beyond the stream's tags, so it can be shared as a song. */
    public boolean hasInfo;
    /** Null or true lets the song's detail open. */
    public Boolean detailEnabled;

    /**
     * Reads a song: a song-info answer has info when it says "Found"; a metadata provider's
     * song (fromProvider) and a chart's are known songs.
     */
    public static ChartEntry fromJson(JSONObject json, boolean fromProvider) throws JSONException {
        ChartEntry entry = new ChartEntry();
        // Artist and Title are required and throw when absent; album, year and cover fall back to
        // "".
        entry.artist = json.getString("Artist");
        entry.title = json.getString("Title");
        entry.album = json.optString("Album");
        entry.year = json.optString("Year");
        entry.coverUrl = json.optString("CoverUrl");
        // With fromProvider false and "Found" false or absent, hasInfo stays false; true for
        // either one makes it true.
        entry.hasInfo = fromProvider || json.optBoolean("Found");
        // An absent key leaves null, which the field's rule treats like true, so detail opens
        // unless the JSON says false.
        entry.detailEnabled = json.has("DetailEnabled") ? json.getBoolean("DetailEnabled") : null;
        return entry;
    }

    /** The charts by name, in the feed's order. */
    public static LinkedHashMap<String, ArrayList<ChartEntry>> parseAll(JSONObject json) throws JSONException {
        // Chart songs are read as provider songs, so every chart entry has hasInfo set.
        return JsonGroups.groups(json, item -> fromJson(item, true));
    }

    public ChartEntry withCover(String coverUrl) {
        // This changes the entry itself and returns the same object, not a copy.
        this.coverUrl = coverUrl;
        return this;
    }

    public boolean isFavorite() {
        // contains uses equals, so a favorite matches by artist and title even when the cover or
        // album differ.
        return RadioTelveniaApplication.getFavoriteSongs().contains(this);
    }

    /** False when the song already is a favorite. */
    public boolean addFavorite(Context context) {
        ArrayList<ChartEntry> favorites = RadioTelveniaApplication.getFavoriteSongs();
        // Without this check the same song could be stored twice, because equals would find either
        // copy.
        if (favorites.contains(this)) {
            return false;
        }
        favorites.add(this);
        RadioTelveniaApplication.updateFavoriteSongs(favorites, context);
        return true;
    }

    /** False when the song is not a favorite. */
    public boolean removeFavorite(Context context) {
        ArrayList<ChartEntry> favorites = RadioTelveniaApplication.getFavoriteSongs();
        // remove drops the first entry equal to this one, so a favorite with the same artist and
        // title is removed even if it is a different object.
        if (!favorites.remove(this)) {
            return false;
        }
        RadioTelveniaApplication.updateFavoriteSongs(favorites, context);
        return true;
    }

    @Override
    public boolean equals(Object o) {
        // Album, year, cover and flags play no part, so the same song from two sources compares
        // equal.
        return o instanceof ChartEntry && artist.equals(((ChartEntry) o).artist)
                && title.equals(((ChartEntry) o).title);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, as hash-based collections need; the sum may overflow
        // and wrap, which is harmless for hashing.
        return artist.hashCode() * 31 + title.hashCode();
    }

    /**
     * Built entries keep hasInfo false and detailEnabled null, and every field not set stays "".
     */
    public static class Builder {
        private final ChartEntry entry = new ChartEntry();

        public static Builder create(String artist, String title) {
            Builder builder = new Builder();
            builder.entry.artist = artist;
            builder.entry.title = title;
            return builder;
        }

        public Builder setCoverUrl(String coverUrl) {
            entry.coverUrl = coverUrl;
            return this;
        }

        public ChartEntry build() {
            return entry;
        }
    }
}
