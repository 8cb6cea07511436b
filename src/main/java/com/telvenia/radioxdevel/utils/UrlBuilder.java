/*
 * Builds every server address by appending fixed API paths to R.string.server_url, which is read
 * from the application context on each call. Values placed in paths or queries go through
 * Uri.encode, so spaces, "&" or "/" in an id, artist or title cannot break the address. The stream
 * URL is the exception: it comes from the station config and only gains a key when the config
 * requires one.
 */
package com.telvenia.radioxdevel.utils;

import android.net.Uri;

import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.models.Station;
import com.telvenia.teleromauno.R;

/**
 * Every address of the radio's server. The base comes from R.string.server_url; query values are
 * URL-encoded.
 */
public class UrlBuilder {

    private static String getBaseUrl() {
        return RadioTelveniaApplication.getAppContext().getString(R.string.server_url);
    }

    public static String getRadioUrl(String radioId) {
        // Encoding makes a radio id containing "/" or "?" stay a single path segment.
        return getBaseUrl() + "/api/radio/" + Uri.encode(radioId);
    }

    public static String getWasKeyUrl() {
        return getBaseUrl() + "/api/waskey";
    }

    public static String getMaxMindUrl() {
        return getBaseUrl() + "/api/geo";
    }

    /**
     * The station's own stream URL from the config, carrying the current key when the config
     * asks for it.
     */
    public static String buildStreamUrl(Station station) {
        // When no key is required, the station URL is returned exactly as configured.
        if (!RadioTelveniaApplication.getRadioResult().isWasKeyRequired()) {
            return station.url;
        }
        return station.url + (station.url.contains("?") ? "&" : "?")
                + "key=" + Uri.encode(RadioTelveniaApplication.wasKey);
    }

    public static String buildSongInfoUrl(String artist, String title, String songInfoId) {
        return getBaseUrl() + "/api/songinfo?artist=" + Uri.encode(artist)
                + "&title=" + Uri.encode(title) + "&id=" + Uri.encode(songInfoId);
    }

    public static String buildShortenerUrl(String data) {
        return getBaseUrl() + "/api/short?data=" + Uri.encode(data);
    }

    /**
     * The shared song as an encoded query (id=..&artist=..&title=..&cover=..); the caller
     * Base64-encodes it before shortening.
     */
    public static String buildShareData(String id, String artist, String title, String coverUrl) {
        // Each value is encoded separately and getEncodedQuery returns the pairs without a leading
        // "?". For example, artist "A B" appears as "artist=A%20B".
        return new Uri.Builder().appendQueryParameter("id", id).appendQueryParameter("artist", artist)
                .appendQueryParameter("title", title).appendQueryParameter("cover", coverUrl)
                .build().getEncodedQuery();
    }
}
