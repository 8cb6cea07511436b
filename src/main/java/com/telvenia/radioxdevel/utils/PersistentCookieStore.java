/*
 * Mirrors an in-memory cookie store into SharedPreferences so that cookies survive restarts. The
 * constructor replays every saved JSON entry into memory and drops entries whose absolute expiry
 * has passed. add and remove update both layers, while the read methods answer from memory only.
 * Each cookie is saved under the key domain|path|name, so a later cookie with the same three
 * values overwrites it.
 */
package com.telvenia.radioxdevel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * A CookieStore that keeps its cookies across restarts: an in-memory store, with each cookie also
 * written to SharedPreferences under its identity (domain, path, name) and read back on creation.
 */
public class PersistentCookieStore implements CookieStore {

    private static final String TAG = "PersistentCookieStore";

    /**
     * A fresh CookieManager's default store holds the live cookies. Persistence is layered on top
     * of it.
     */
    private final CookieStore store = new CookieManager().getCookieStore();
    private final SharedPreferences prefs;

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences("cookies", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            try {
                // Each entry is the JSON written by add. An entry that fails to parse is logged
                // and skipped, and it stays in the preferences.
                JSONObject json = new JSONObject((String) entry.getValue());
                HttpCookie cookie = new HttpCookie(json.getString("name"), json.getString("value"));
                // put with a null value stores no key, so a missing domain, path or uri falls back
                // to null here.
                cookie.setDomain(json.optString("domain", null));
                cookie.setPath(json.optString("path", null));
                cookie.setSecure(json.getBoolean("secure"));
                cookie.setHttpOnly(json.getBoolean("httpOnly"));
                cookie.setVersion(json.getInt("version"));
                // The expiry is saved as absolute milliseconds so it can be turned back into a
                // remaining max age. -1 marks a cookie with no max age.
                long expires = json.getLong("expires");
                if (expires != -1) {
                    // Example: an expiry 90,500 ms ahead gives a max age of 90 s. Only 500 ms left
                    // gives 0, so the entry is deleted and skipped like one already past.
                    long maxAge = (expires - System.currentTimeMillis()) / 1000;
                    if (maxAge <= 0) {
                        prefs.edit().remove(entry.getKey()).apply();
                        continue;
                    }
                    cookie.setMaxAge(maxAge);
                }
                String uri = json.optString("uri", null);
                store.add(uri == null ? null : URI.create(uri), cookie);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    private static String keyOf(HttpCookie cookie) {
        // A null domain or path becomes the text "null" in the key. This still matches, because
        // the same cookie always yields the same key.
        return cookie.getDomain() + "|" + cookie.getPath() + "|" + cookie.getName();
    }

    /**
     * A cookie with max age 0 deletes the stored one, as in the in-memory store.
     */
    @Override
    public void add(URI uri, HttpCookie cookie) {
        // The in-memory store is updated first, so reads see the cookie even if the JSON write
        // below fails.
        store.add(uri, cookie);
        if (cookie.getMaxAge() == 0) {
            prefs.edit().remove(keyOf(cookie)).apply();
            return;
        }
        try {
            JSONObject json = new JSONObject()
                    .put("uri", uri == null ? null : uri.toString())
                    .put("name", cookie.getName())
                    .put("value", cookie.getValue())
                    .put("domain", cookie.getDomain())
                    .put("path", cookie.getPath())
                    .put("secure", cookie.getSecure())
                    .put("httpOnly", cookie.isHttpOnly())
                    .put("version", cookie.getVersion())
                    .put("expires", cookie.getMaxAge() == -1
                            ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000);
            prefs.edit().putString(keyOf(cookie), json.toString()).apply();
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        // The preferences entry is removed even when the in-memory store held no such cookie. The
        // return value reflects memory only.
        prefs.edit().remove(keyOf(cookie)).apply();
        return store.remove(uri, cookie);
    }

    @Override
    public boolean removeAll() {
        // Clears the whole "cookies" preferences file, which holds nothing but these entries.
        prefs.edit().clear().apply();
        return store.removeAll();
    }
}
