/*
 * Parser.parse turns the server's JSON into an AppConfig, keeping the raw text, which is what
 * equals and hashCode compare. prepare downloads the radio's own images, initialize has each entry
 * load its images, and normalize gives entries the radio's logo and background. normalize passes
 * fields that only prepare fills, so prepare must run first. Channel lists are built on request
 * from the entry types of the channel groups.
 */
package com.telvenia.radioxdevel.models;

import android.graphics.Bitmap;
import android.util.Log;

import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.utils.BitmapDataObject;
import com.telvenia.radioxdevel.utils.ImageUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The radio's config as the server sends it (stubs/data/FORMAT.md). It is saved and restored with
 * Gson, so it holds only plain values, and its images as BitmapDataObjects. Two configs are equal
 * when the server sent the same JSON.
 */
public class AppConfig {

    private static final String TAG = AppConfig.class.getSimpleName();

    /** When it was parsed, in ms since 1970. */
    public long timestamp;
    public AppSettings settings;
    public ContactInfo contactInfo;
    /**
     * The raw server text; equality and hashing rest on it alone.
     */
    private String json;
    private String name;
    private String description;
    private String channelsTitle;
    private String logoUrl;
    private String backgroundUrl;
    private String placeholderUrl;
    private String contactLogoUrl;
    private String adMobId;
    private String bannerUrl;
    /**
     * Never null after parsing, since optInt gives 0 for a missing key.
     */
    private Integer bannerDelay;
    private boolean wasKeyRequired;
    private boolean notificationEnabled;
    private boolean favoritesEnabled;
    private Theme theme;
    private UpdateInfo updateInfo;
    private ArrayList<ChannelGroup> channelGroups;
    private Station station;
    private Station newsCategory;
    private Station planningStation;
    private Station podcastStation;
    private Station videoPodcast;
    private Station chart;
    private Station lastSongs;
    private Station media;
    private Station timer;
    private Station website;
    private Station frequencies;
    private Station jsonFeed1;
    private Station jsonFeed2;
    /**
     * These four images stay null until prepare runs, and they stay null for any image that can't
     * be downloaded.
     */
    private BitmapDataObject logo;
    private BitmapDataObject background;
    private BitmapDataObject placeholder;
    private BitmapDataObject contactLogo;

    /**
     * Fills a single AppConfig; getResult always returns that same instance.
     */
    public static class Parser {
        private final AppConfig result = new AppConfig();

        public static Parser parse(JSONObject json) throws JSONException {
            Parser parser = new Parser();
            AppConfig config = parser.result;
            // Name, LogoUrl, Settings, ContactInfo, Theme, Update, ChannelGroups and Station are
            // required: getString, getJSONObject and getJSONArray throw JSONException when they
            // are missing. The optional keys default to "", 0 or false.
            config.json = json.toString();
            config.timestamp = System.currentTimeMillis();
            config.name = json.getString("Name");
            config.description = json.optString("Description");
            config.channelsTitle = json.optString("ChannelsTitle");
            config.logoUrl = json.getString("LogoUrl");
            config.backgroundUrl = json.optString("BackgroundUrl");
            config.placeholderUrl = json.optString("PlaceholderUrl");
            config.contactLogoUrl = json.optString("ContactLogoUrl");
            // Unlike the other strings, AdMobId uses a null default, so a missing id reads as null
            // rather than "".
            config.adMobId = json.optString("AdMobId", null);
            config.bannerUrl = json.optString("BannerUrl");
            config.bannerDelay = json.optInt("BannerDelay");
            config.wasKeyRequired = json.optBoolean("WasKeyRequired");
            config.notificationEnabled = json.optBoolean("NotificationEnabled");
            config.favoritesEnabled = json.optBoolean("FavoritesEnabled");
            config.settings = new AppSettings(json.getJSONObject("Settings"));
            config.contactInfo = new ContactInfo(json.getJSONObject("ContactInfo"));
            config.theme = new Theme(json.getJSONObject("Theme"));
            config.updateInfo = new UpdateInfo(json.getJSONObject("Update"));
            config.channelGroups = JsonGroups.list(json.getJSONArray("ChannelGroups"), ChannelGroup::new);
            config.station = new Station(json.getJSONObject("Station"));
            config.newsCategory = Station.opt(json, "NewsCategory");
            config.planningStation = Station.opt(json, "PlanningStation");
            config.podcastStation = Station.opt(json, "PodcastStation");
            config.videoPodcast = Station.opt(json, "VideoPodcast");
            config.chart = Station.opt(json, "Chart");
            config.lastSongs = Station.opt(json, "LastSongs");
            config.media = Station.opt(json, "Media");
            config.timer = Station.opt(json, "Timer");
            config.website = Station.opt(json, "Website");
            config.frequencies = Station.opt(json, "Frequencies");
            config.jsonFeed1 = Station.opt(json, "JsonFeed1");
            config.jsonFeed2 = Station.opt(json, "JsonFeed2");
            return parser;
        }

        public AppConfig getResult() {
            return result;
        }
    }

    public static class ContactInfo {
        public String website;
        public String mail;
        public String whatsapp;
        public String telegram;

        /**
         * A missing contact key gives "".
         */
        ContactInfo(JSONObject json) {
            website = json.optString("Website");
            mail = json.optString("Mail");
            whatsapp = json.optString("Whatsapp");
            telegram = json.optString("Telegram");
        }
    }

    public static class Theme {
        /** "white" is the light player background. */
        public String colorScheme;
        /** 1 alternates the logo with the song's cover. */
        public Integer logoAnimation;

        Theme(JSONObject json) {
            colorScheme = json.optString("ColorScheme");
            // A missing LogoAnimation reads as 0, which is not 1.
            logoAnimation = json.optInt("LogoAnimation");
        }
    }

    /** What a new config asks the app to do once: updateType 0 nothing, any other type apply(). */
    public static class UpdateInfo {
        public int updateType;

        UpdateInfo(JSONObject json) {
            // A missing Type reads as 0.
            updateType = json.optInt("Type");
        }

        /** Drops the cached answers of the older config's feeds. */
        public void apply() {
            // getCache().clear() empties the whole request-queue cache, so every feed is fetched
            // afresh on its next request.
            RadioTelveniaApplication.getRequestQueue().getCache().clear();
        }
    }

    /** Downloads the radio's images. */
    public void prepare() {
        // The four downloads run one after another on a single worker thread, and the caller waits
        // until all of them are done.
        runOffMainThread(new Runnable() {
            @Override
            public void run() {
                logo = download(logoUrl);
                background = download(backgroundUrl);
                placeholder = download(placeholderUrl);
                contactLogo = download(contactLogoUrl);
            }
        });
    }

    /** Downloads the images of the entries. */
    public void initialize() {
        runOffMainThread(new Runnable() {
            @Override
            public void run() {
                for (ChannelGroup group : channelGroups) {
                    for (Station entry : group.getStations()) {
                        entry.loadImages();
                    }
                }
            }
        });
    }

    /** Entries without a logo or background of their own show the radio's. */
    public void normalize() {
        // This passes the logo and background as they are now; both are null until prepare has
        // run.
        for (ChannelGroup group : channelGroups) {
            for (Station entry : group.getStations()) {
                entry.useDefaults(logo, background);
            }
        }
    }

    public void applyUpdate() {
        updateInfo.apply();
    }

    public UpdateInfo getUpdateInfo() {
        return updateInfo;
    }

    /** The config arrives in a Volley callback on the main thread, where Android forbids network. */
    private static void runOffMainThread(Runnable work) {
        // The work runs on a new thread, and join makes the caller wait for it. If the wait is
        // interrupted, the error is logged and the method returns, possibly before the images are
        // set.
        Thread thread = new Thread(work);
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, e.toString());
        }
    }

    /** Null for an empty url or an image that can't be had. */
    static BitmapDataObject download(String url) {
        // Example: backgroundUrl "" gives null without a request. The parsed urls are never null,
        // because optString and getString both return a string.
        Bitmap bitmap = url.isEmpty() ? null : ImageUtils.getBitmapFromUrl(url);
        return bitmap != null ? new BitmapDataObject(bitmap) : null;
    }

    /**
     * Handles a missing image, so getters return a Bitmap or null.
     */
    static Bitmap bitmap(BitmapDataObject image) {
        return image != null ? image.getBitmap() : null;
    }

    public boolean isWasKeyRequired() {
        return wasKeyRequired;
    }

    public boolean isNotificationEnabled() {
        return notificationEnabled;
    }

    public boolean isFavoritesEnabled() {
        return favoritesEnabled;
    }

    public AppSettings getSettings() {
        return settings;
    }

    public Theme getTheme() {
        return theme;
    }

    public String getRadioName() {
        return name;
    }

    public String getRadioSubtitle() {
        return description;
    }

    /** The title of the channel picker. */
    public String getChannelsTitle() {
        return channelsTitle;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public Bitmap getLogo() {
        return bitmap(logo);
    }

    /** Null when the config has no background. */
    public Bitmap getBackground() {
        return bitmap(background);
    }

    /** The image shown while a picture loads, or null; callers fall back to the logo. */
    public Bitmap getPlaceholderBitmap() {
        return bitmap(placeholder);
    }

    /** Null when the contact page uses the logo. */
    public Bitmap getContactLogo() {
        return bitmap(contactLogo);
    }

    /** Null when the config has no AdMob id. */
    public String getAdMobId() {
        return adMobId;
    }

    /** The banner feed, "" for none. */
    public String getBannerUrl() {
        return bannerUrl;
    }

    /** Seconds a banner without its own duration stays. */
    public Integer getBannerDelay() {
        return bannerDelay;
    }

    public ArrayList<ChannelGroup> getChannelGroups() {
        return channelGroups;
    }

    /** An entry of the dashboard, the first channel group. */
    public Station getStationAt(int index) {
        // Only the first group is searched. With no groups, or an index past that group's size, it
        // throws IndexOutOfBoundsException.
        return channelGroups.get(0).getStations().get(index);
    }

    /** Every channel, audio and video, in the config's order. */
    public ArrayList<Station> getAllChannels() {
        return channels("AudioLive", "VideoLive");
    }

    public ArrayList<Station> getAudioChannels() {
        return channels("AudioLive");
    }

    public ArrayList<Station> getVideoChannels() {
        return channels("VideoLive");
    }

    public Boolean isAudioEnabled() {
        // This rebuilds the audio list on each call.
        return !getAudioChannels().isEmpty();
    }

    /** The first channel. */
    public Station getDefaultStation() {
        // This throws when the config has no AudioLive or VideoLive entries.
        return getAllChannels().get(0);
    }

    /**
     * Example: groups [A (AudioLive), B (VideoLive)] and [A], with the types "AudioLive" and
     * "VideoLive", give [A, B]. A is kept once, in the position where it first appears, because
     * contains uses Station's equals.
     */
    private ArrayList<Station> channels(String... types) {
        List<String> wanted = Arrays.asList(types);
        ArrayList<Station> channels = new ArrayList<>();
        for (ChannelGroup group : channelGroups) {
            for (Station entry : group.getStations()) {
                if (wanted.contains(entry.type) && !channels.contains(entry)) {
                    channels.add(entry);
                }
            }
        }
        return channels;
    }

    /** The radio itself: its social links and contact page. */
    public Station getStation() {
        return station;
    }

    // Sections: null when the config has none.

    public Station getNewsCategory() {
        return newsCategory;
    }

    public Station getPlanningStation() {
        return planningStation;
    }

    public Station getPodcastStation() {
        return podcastStation;
    }

    public Station getVideoPodcast() {
        return videoPodcast;
    }

    public Station getChart() {
        return chart;
    }

    public Station getLastSongs() {
        return lastSongs;
    }

    public Station getMedia() {
        return media;
    }

    public Station getTimer() {
        return timer;
    }

    public Station getWebsite() {
        return website;
    }

    /** Type "HTML" shows the page at url; any other type the frequency list at url. */
    public Station getFrequencies() {
        return frequencies;
    }

    public Station getJsonFeed1() {
        return jsonFeed1;
    }

    public Station getJsonFeed2() {
        return jsonFeed2;
    }

    @Override
    public boolean equals(Object o) {
        // Two configs parsed from the same JSON at different times are equal: the timestamp and
        // the downloaded images don't count.
        return o instanceof AppConfig && json.equals(((AppConfig) o).json);
    }

    @Override
    public int hashCode() {
        // Hashes the same text equals compares, so equal configs always give equal hash codes.
        return json.hashCode();
    }
}
