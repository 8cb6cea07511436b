/*
 * Keeps process-wide state in static fields: a Volley request queue backed by a 1 MB disk cache,
 * the favourite songs, the app config (radioResult), Firebase analytics and the latest MaxMind
 * lookup. onCreate builds these once, then 500 ms later loads the stored config and requests a
 * fresh one from the network. handleRadioResult decides whether the stored copy stays, may start
 * background threads that poll for a key and for MaxMind, and the listeners move initStatus from
 * PROGRESS to DONE or ERROR. Favourites and config are stored as Gson JSON in the default
 * SharedPreferences and mirrored in the static fields. The static getters rely on onCreate having
 * run, because appContext and requestQueue are set there.
 */
package com.telvenia.radioxdevel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.models.AppConfig;
import com.telvenia.radioxdevel.models.ChartEntry;
import com.telvenia.radioxdevel.models.Podcast;
import com.telvenia.radioxdevel.utils.PersistentCookieStore;
import com.telvenia.radioxdevel.utils.UrlBuilder;
import com.telvenia.teleromauno.R;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class RadioTelveniaApplication extends Application {

    /**
     * Set to the Application in onCreate; the screen-size getters dereference it, so they throw a
     * NullPointerException if called before then.
     */
    private static Context appContext;
    private static RequestQueue requestQueue;
    /**
     * Filled from preferences in onCreate and replaced by updateFavoriteSongs, which persists the
     * new list before swapping it in.
     */
    private static ArrayList<ChartEntry> favoriteSongs;
    private static final String TAG = RadioTelveniaApplication.class.getSimpleName();
    private static Cache diskCache;
    /**
     * Null until the delayed load in onCreate, and it stays null when nothing is stored or the
     * stored JSON is malformed; isGeoStream and isMeterAvailable dereference it.
     */
    private static AppConfig radioResult;
    private static FirebaseAnalytics firebaseAnalytics;
    /**
     * Written only by the fetchMaxMind listener.
     */
    private static JSONObject maxMindResponse;
    /**
     * Acquired in onCreate and released only when MainActivity is destroyed, just before the
     * process exits.
     */
    private WifiManager.WifiLock wifiLock;
    public static Podcast playingPodcast;
    /**
     * Starts as PROGRESS; the fetch listeners set DONE or ERROR, and SplashActivity polls it and
     * resets ERROR back to PROGRESS.
     */
    public static LoadStatus initStatus = LoadStatus.PROGRESS;
    /**
     * Each polling thread takes its lock with tryLock and holds it while its endless loop runs. A
     * later start call therefore creates a thread that finds the lock held and ends at once, so at
     * most one loop of each kind runs.
     */
    static Lock pollLock = new ReentrantLock(), maxMindLock = new ReentrantLock();
    /**
     * Overwritten by each key response that reports success; a failed request leaves the previous
     * value.
     */
    public static String wasKey = "";

    static String getTag() {
        return TAG;
    }

    public enum LoadStatus {
        PROGRESS,
        DONE,
        ERROR
    }

    /**
     * Public entry to the private fetch; the key-polling loop calls it every 10 minutes.
     */
    public static void refreshWasKey() {
        fetchWasKey();
    }

    /**
     * Serialises the whole list with Gson and stores it under the favourites key. apply writes
     * asynchronously, so until the write lands the in-memory list is the newer copy.
     */
    private static void saveFavoriteSongsToSP(ArrayList<ChartEntry> favoriteSongs, Context context) {
        String jsonFavoriteSongs = new Gson().toJson(favoriteSongs);
        Log.d(TAG, "saveFavoriteSongsToSP");
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(context.getString(R.string.sp_key_favorite_songs), jsonFavoriteSongs);
        editor.apply();
    }

    /**
     * A null config is stored as Gson's text "null", which loadRadioResultFromFile later turns
     * back into null.
     */
    private static void saveRadioResultToFile(AppConfig radioResult, Context context) {
        String jsonRadioResult = new Gson().toJson(radioResult);
        Log.d(TAG, "saveRadioResultToFile");
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(context.getString(R.string.sp_key_radio_result), jsonRadioResult);
        editor.apply();
    }

    /**
     * The cache holds 1024 * 1024 bytes (1 MB) in the app cache directory, and there is one
     * network dispatcher per core plus one, e.g. 4 cores give 5 threads. diskCache is kept in a
     * static field so the memory callbacks can clear it.
     */
    private RequestQueue createRequestQueue() {
        diskCache = new DiskBasedCache(getCacheDir(), 1024 * 1024);
        BasicNetwork network = new BasicNetwork(new HurlStack());
        int threads = Runtime.getRuntime().availableProcessors() + 1;
        return new RequestQueue(diskCache, network, threads);
    }

    public static void logFirebaseEvent(String event) {
        logFirebaseEventWithBundle(event, null);
    }

    /**
     * Skips the event without logging it when analytics has not been created yet.
     */
    public static void logFirebaseEventWithBundle(String event, Bundle bundle) {
        if (getFirebaseAnalytics() != null) {
            Log.d(TAG, "firebaseEvent " + event);
            getFirebaseAnalytics().logEvent(event, bundle);
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static ArrayList<ChartEntry> getFavoriteSongs() {
        return favoriteSongs;
    }

    public static FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    public static JSONObject getMaxMindResponse() {
        return maxMindResponse;
    }

    public static AppConfig getRadioResult() {
        return radioResult;
    }

    /**
     * Read from the current configuration, so the value follows rotation and resizing.
     */
    public static int getScreenHeightDp() {
        return appContext.getResources().getConfiguration().screenHeightDp;
    }

    public static int getScreenWidthDp() {
        return appContext.getResources().getConfiguration().screenWidthDp;
    }

    /**
     * Physical pixels, unlike the two dp getters above.
     */
    public static int getScreenWidth() {
        return appContext.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The level meter reads the audio stream, so it is offered only when the config has audio.
     */
    public static boolean isMeterAvailable() {
        return getRadioResult().isAudioEnabled();
    }

    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }

    private static void handleRadioResult(AppConfig radioResult, Context context) {
        Log.d(TAG, "sRadioResult 6 " + radioResult.timestamp);
        // Key polling starts whenever the new config asks for it, before the comparison, so it
        // also runs when the stored copy is kept.
        if (radioResult.isWasKeyRequired()) {
            startWasKeyPolling(context);
        }
        // Keep the stored result while it is equal and less than a week older
        if (getRadioResult() != null && getRadioResult().timestamp + (7 * 24 * 60 * 60 * 1000) > radioResult.timestamp && getRadioResult().equals(radioResult)) {
            Log.d(TAG, "sRadioResult 7");
            if (isGeoStream()) {
                startMaxMindPolling(context);
            }
        } else {
            Log.d(TAG, "sRadioResult 8");
            // The new config is prepared, initialised and normalised, and any update is applied,
            // before it is stored. As a result, both the preferences and the static field hold the
            // processed form.
            radioResult.prepare();
            radioResult.initialize();
            radioResult.normalize();

            int updateType = radioResult.getUpdateInfo().updateType;
            // Types 0 and below change nothing; type 3 applies the update info itself, and every
            // other positive type (1, 2, 4 and up) goes through applyUpdate.
            if (updateType >= 1) {
                if (updateType == 3) {
                    radioResult.getUpdateInfo().apply();
                } else {
                    radioResult.applyUpdate();
                }
            }

            updateRadioResult(radioResult, context);

            // isGeoStream reads the static field, which updateRadioResult has just replaced. In
            // the keep branch above, it reads the stored copy instead.
            if (isGeoStream()) {
                startMaxMindPolling(context);
            }
        }
    }

    static Boolean isAutoplayEnabled(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to MainActivity.defaultTrue when the user has never saved the setting.
        return sharedPref.getBoolean(context.getString(R.string.sp_key_settings_autoplay), MainActivity.defaultTrue);
    }

    public static boolean isGeoStream() {
        // optBoolean yields false when the settings JSON has no IsGeoStream key; a null
        // radioResult throws a NullPointerException here.
        return getRadioResult().settings.getJson().optBoolean("IsGeoStream");
    }

    /**
     * When nothing is stored, the empty default skips parsing and an empty list is returned, so
     * the caller never receives null for a missing entry.
     */
    private ArrayList<ChartEntry> loadFavoriteSongsFromSP() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String favoriteSongsSp = sharedPref.getString(getString(R.string.sp_key_favorite_songs), "");
        Log.d(TAG, "loadFavoriteSongsFromSP 1");
        ArrayList<ChartEntry> favoriteSongs = new ArrayList<>();
        if (!favoriteSongsSp.equals("")) {
            Log.d(TAG, "loadFavoriteSongsFromSP 2");
            favoriteSongs = new Gson().fromJson(favoriteSongsSp, new TypeToken<ArrayList<ChartEntry>>() {}.getType());
        }
        return favoriteSongs;
    }

    /**
     * Returns null both when nothing is stored and when the JSON is malformed; the parse error is
     * only logged.
     */
    private AppConfig loadRadioResultFromFile(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String radioResultSp = sharedPref.getString(getString(R.string.sp_key_radio_result), "");
        Log.d(TAG, "loadRadioResultFromFile 1");
        if (!radioResultSp.equals("")) {
            Log.d(TAG, "loadRadioResultFromFile 2");
            try {
                return new Gson().fromJson(radioResultSp, AppConfig.class);
            } catch (JsonSyntaxException e) {
                Log.d(TAG, "loadRadioResultFromFile 3");
                Log.e(TAG, e.toString());
            }
        }
        return null;
    }

    public static void addJsonRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        Request<JSONObject> jsonObjReq = new JsonObjectRequest(Request.Method.GET, url, null, listener, errorListener);
        // Each attempt starts with a 15 s timeout and there are 2 retries. Volley grows the
        // timeout by timeout × 1.0 per retry, so the attempts wait 15, 30 and 60 s, about 105 s in
        // the worst case before the error listener runs.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(15000, 2, 1.0f));
        getRequestQueue().add(jsonObjReq);
    }

    public static void addStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        Request<String> stringRequest = new StringRequest(Request.Method.GET, url, listener, errorListener);
        // Uses the same timeout and retry policy as addJsonRequest, but hands the listener the raw
        // response text.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 2, 1.0f));
        getRequestQueue().add(stringRequest);
    }

    public void releaseWifiLock() {
        // WifiLock is reference-counted by default, so each acquire needs a matching release
        // before Wi-Fi can sleep.
        wifiLock.release();
    }

    public void acquireWifiLock() {
        wifiLock.acquire();
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onCreate() {
        super.onCreate();
        //Init Wifi
        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // A full-mode lock keeps the Wi-Fi radio active while the screen is off. It is taken at
        // process start and held for the life of the process.
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "MyWifiLockTag");
        acquireWifiLock();

        // Set before the delayed config load and any request, since the static helpers read it.
        appContext = this;
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Log.d(TAG, "onActivityCreated " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.d(TAG, "onActivityDestroyed1 " + activity.getClass().getSimpleName());
                // Closing the main screen ends the whole process. The playback notification is
                // cancelled, the Wi-Fi lock taken in onCreate is released and the service is
                // stopped before System.exit. Other activities are only logged.
                if (activity.getClass().equals(MainActivity.class)) {
                    Log.d(TAG, "onActivityDestroyed2 " + activity.getClass());
                    PlayFragment.cancelPlaybackNotification();
                    releaseWifiLock();
                    stopService(new Intent(getApplicationContext(), PlayFragment.PlayService.class));
                    System.exit(0);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.d(TAG, "onActivityPaused1 " + activity.getClass().getSimpleName());
                if (activity.getClass().equals(MainActivity.class)) {
                    Log.d(TAG, "onActivityPaused2 " + activity.getClass());
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.d(TAG, "onActivityResumed " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                Log.d(TAG, "onActivitySaveInstanceState1 " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.d(TAG, "onActivityStarted " + activity.getClass().getSimpleName());
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.d(TAG, "onActivityStopped " + activity.getClass().getSimpleName());
            }
        });

        // Each shared object is created only when its field is still empty.
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }

        if (requestQueue == null) {
            // persistent Cookie Manager
            CookieManager manager = new CookieManager(new PersistentCookieStore(this), CookiePolicy.ACCEPT_ORIGINAL_SERVER);
            CookieHandler.setDefault(manager);

            requestQueue = createRequestQueue();
            // Dispatchers start here; requests added before start would only wait in the queue.
            requestQueue.start();
        }

        if (favoriteSongs == null) {
            favoriteSongs = loadFavoriteSongsFromSP();
        }

        // The Handler is created on the main thread, so the load runs there. The stored config is
        // read first, so that handleRadioResult can compare the network result against it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "sRadioResult 1");
                radioResult = loadRadioResultFromFile(getApplicationContext());
                Log.d(TAG, "sRadioResult 2");
                fetchRadioResult(getApplicationContext());
            }
        }, 500L);
    }

    public static void updateFavoriteSongs(ArrayList<ChartEntry> favoriteSongs, Context context) {
        saveFavoriteSongsToSP(favoriteSongs, context);
        // Persists first, then swaps the static list.
        RadioTelveniaApplication.favoriteSongs = favoriteSongs;
    }

    public static void updateRadioResult(AppConfig radioResult, Context context) {
        saveRadioResultToFile(radioResult, context);
        // A null radioResult is accepted and clears both the stored and in-memory config.
        RadioTelveniaApplication.radioResult = radioResult;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // diskCache is created in onCreate, so this relies on that having run.
        diskCache.clear();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (requestQueue != null) {
            // Stops the dispatchers only if the queue was built.
            requestQueue.stop();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        try {
            // Runs for every trim level; a NullPointerException from a cache not yet created is
            // logged instead of crashing.
            diskCache.clear();
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    public static void startMaxMindPolling(final Context context) {
        // fetchMaxMind only enqueues a request and returns, so each pass then sleeps 40 × 60 ×
        // 1000 = 2,400,000 ms. An interrupt is logged and the loop goes on, so the thread never
        // ends and the finally block runs only if an exception escapes.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (RadioTelveniaApplication.maxMindLock.tryLock()) {
                    try {
                        Log.d(RadioTelveniaApplication.getTag(), "MaxMind startMaxMindService");
                        while (true) {
                            fetchMaxMind(context);
                            try {
                                //Pause every 40 minutes
                                Thread.sleep(40 * 60 * 1000);
                            } catch (InterruptedException e) {
                                Log.e(RadioTelveniaApplication.getTag(), e.toString());
                            }
                        }
                    } finally {
                        RadioTelveniaApplication.maxMindLock.unlock();
                    }
                }
            }
        };

        new Thread(runnable).start();
    }

    public static void startWasKeyPolling(final Context context) {
        // 10 × 60 × 1000 = 600,000 ms between key requests.
        final long pause = 10 * 60 * 1000;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (pollLock.tryLock()) {
                    try {
                        while (true) {
                            refreshWasKey();
                            try {
                                Thread.sleep(pause);
                            } catch (InterruptedException e) {
                                Log.e(getTag(), e.toString());
                            }
                        }
                    } finally {
                        pollLock.unlock();
                    }
                }
            }
        };

        new Thread(runnable).start();
        // With autoplay on, the calling thread then blocks for 500 ms. When handleRadioResult is
        // the caller, this is the thread delivering the config response, which Volley does on the
        // main thread, so the rest of config handling waits.
        if (isAutoplayEnabled(context)) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    public static void fetchRadioResult(final Context context) {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(getTag(), "sRadioResult 3");
                try {
                    Log.d(getTag(), "sRadioResult 4");
                    handleRadioResult(AppConfig.Parser.parse(response).getResult(), context);
                    // For a geo stream, DONE is left to the first MaxMind response, so the splash
                    // screen waits for both requests.
                    if (!isGeoStream()) {
                        initStatus = LoadStatus.DONE;
                    }
                } catch (NullPointerException | JSONException e) {
                    Log.d(getTag(), "sRadioResult 5");
                    Log.e(getTag(), e.toString());
                    // A response that fails to parse also wipes the stored config, so the next
                    // start has no cached copy to compare against.
                    updateRadioResult(null, context);
                    initStatus = LoadStatus.ERROR;
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    Log.d(getTag(), context.getString(R.string.connection_error_msg) + error.toString());
                    // A network failure leaves the stored config and static field untouched and
                    // only reports ERROR.
                    initStatus = LoadStatus.ERROR;
                } catch (NullPointerException e) {
                    initStatus = LoadStatus.ERROR;
                    Log.e(getTag(), e.toString());
                }
            }
        };

        String url = UrlBuilder.getRadioUrl("YOUR_RADIO_ID");
        Log.d(TAG, "GetUrl " + url);
        addJsonRequest(url, listener, errorListener);
    }

    private static void fetchWasKey() {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // optBoolean gives false when the key is absent, and optString gives the
                    // message or an empty string, so a malformed reply does not throw here.
                    boolean success = response.optBoolean("success");
                    Log.d(getTag(), "GetWasKey 2 success " + success);
                    if (success) {
                        wasKey = response.optString("message");
                        Log.d(getTag(), "GetWasKey 3 wasKey " + wasKey);
                    }
                } catch (Exception e) {
                    Log.e(getTag(), e.toString());
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    Log.d(getTag(), "Connection Error: " + error.toString());
                } catch (NullPointerException e) {
                    Log.e(getTag(), e.toString());
                }
            }
        };

        String url = UrlBuilder.getWasKeyUrl();
        Log.d(TAG, "GetWasKey 1 GetUrl " + url);
        addJsonRequest(url, listener, errorListener);
    }

    /**
     * Called every 40 minutes by the polling thread, so every later response sets initStatus
     * again: DONE on success, ERROR on failure, even after launch.
     */
    public static void fetchMaxMind(final Context context) {
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONObject result = response.optJSONObject("result");
                    if (result != null && result.keys().hasNext()) {
                        // Only the object under the first key of result is kept. A response
                        // without result still sets DONE and leaves maxMindResponse unchanged.
                        // So does an empty result.
                        maxMindResponse = result.optJSONObject(result.keys().next());
                        Log.d(getTag(), "MaxMind maxMindResponse " + maxMindResponse);
                    }
                    initStatus = LoadStatus.DONE;
                } catch (NullPointerException e) {
                    Log.e(getTag(), e.toString());
                    initStatus = LoadStatus.ERROR;
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    Log.d(getTag(), context.getString(R.string.connection_error_msg) + error.toString());
                    initStatus = LoadStatus.ERROR;
                } catch (NullPointerException e) {
                    initStatus = LoadStatus.ERROR;
                    Log.e(getTag(), e.toString());
                }
            }
        };

        String url = UrlBuilder.getMaxMindUrl();
        Log.d(TAG, "MaxMind GetUrl " + url);
        addJsonRequest(url, listener, errorListener);
    }

}
