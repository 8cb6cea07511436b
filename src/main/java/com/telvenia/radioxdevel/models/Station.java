/*
 * Holds one config entry read from JSON together with its images, which are downloaded later and
 * kept in Serializable holders. Parsing fills the text fields, loadImages then fetches the logo,
 * background and icon, and useDefaults then fills any image that is still missing from the radio's
 * own images. The Bitmap getters read from those holders through AppConfig.bitmap. Equality is by
 * type, name and url, so entries restored from storage or made by the builder can be matched with
 * config entries.
 */
package com.telvenia.radioxdevel.models;

import android.graphics.Bitmap;

import com.telvenia.radioxdevel.utils.BitmapDataObject;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An entry of the config: a channel (type "AudioLive" or "VideoLive", url its stream), a section
 * ("News", "Podcast", "Planning", "Html" ...; url its feed or page), or the radio itself with its
 * social links and contact page.
 */
public class Station implements Serializable {

    /**
     * Every string starts as "", so builder entries and partly filled config entries never give
     * null to equals, hashCode or getKissKissItems.
     */
    public String type = "";
    public String name = "";
    public String url = "";
    /** The dashboard button's image; also the station's icon. */
    public String imageUrl = "";
    public String logoUrl = "";
    /** "bgOnair" shows the station's background; anything else a blur of its logo. */
    public String backgroundMode = "";
    public String newsUrl = "";
    public String metadataProviderUrl = "";
    public String songInfoId = "";
    public String scheduleUrl = "";
    public String contactHtml = "";
    public boolean hideInfo;
    public boolean hasMetadata;
    public boolean showCover;
    public boolean showGrid;
    public boolean useSecondaryCategoryLayout;
    private String subtitle = "";
    private String backgroundUrl = "";
    private String facebookPageId = "";
    private String facebookUrl = "";
    private String tiktokUrl = "";
    private String twitterUrl = "";
    private String youtubeUrl = "";
    private String instagramUrl = "";
    /**
     * These holders stay null until loadImages runs, and only useDefaults replaces nulls.
     */
    private BitmapDataObject logo;
    private BitmapDataObject background;
    private BitmapDataObject icon;

    /**
     * Only the builder uses this constructor; it leaves every string "" and every image null.
     */
    private Station() {
    }

    Station(JSONObject json) {
        // Every key is optional: a missing string gives "", a missing flag gives false.
        type = json.optString("Type");
        name = json.optString("Name");
        url = json.optString("Url");
        imageUrl = json.optString("ImageUrl");
        logoUrl = json.optString("LogoUrl");
        backgroundMode = json.optString("BackgroundMode");
        newsUrl = json.optString("NewsUrl");
        metadataProviderUrl = json.optString("MetadataProviderUrl");
        songInfoId = json.optString("SongInfoId");
        scheduleUrl = json.optString("ScheduleUrl");
        contactHtml = json.optString("ContactHtml");
        hideInfo = json.optBoolean("HideInfo");
        hasMetadata = json.optBoolean("HasMetadata");
        showCover = json.optBoolean("ShowCover");
        showGrid = json.optBoolean("ShowGrid");
        useSecondaryCategoryLayout = json.optBoolean("UseSecondaryCategoryLayout");
        subtitle = json.optString("Subtitle");
        backgroundUrl = json.optString("BackgroundUrl");
        facebookPageId = json.optString("FacebookPageId");
        facebookUrl = json.optString("FacebookUrl");
        tiktokUrl = json.optString("TiktokUrl");
        twitterUrl = json.optString("TwitterUrl");
        youtubeUrl = json.optString("YoutubeUrl");
        instagramUrl = json.optString("InstagramUrl");
    }

    /** The entry under key, or null when the config has none. */
    static Station opt(JSONObject json, String key) {
        // A value under key that is not an object also gives null.
        JSONObject entry = json.optJSONObject(key);
        return entry != null ? new Station(entry) : null;
    }

    /** Downloads the station's images; run off the main thread. */
    void loadImages() {
        // These assignments overwrite unconditionally, so loadImages must run before useDefaults
        // or the defaults would be replaced.
        logo = AppConfig.download(logoUrl);
        background = AppConfig.download(backgroundUrl);
        icon = AppConfig.download(imageUrl);
    }

    /** Gives the radio's logo and background to a station that has none of its own. */
    void useDefaults(BitmapDataObject radioLogo, BitmapDataObject radioBackground) {
        if (logo == null) {
            logo = radioLogo;
        }
        if (icon == null) {
            // This runs after the logo check, so a station with neither logo nor icon shows the
            // radio's logo as its icon.
            icon = logo;
        }
        if (background == null) {
            background = radioBackground;
        }
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Bitmap getLogo() {
        // Passes the holder to AppConfig.bitmap, which may receive null for entries whose images
        // were never loaded.
        return AppConfig.bitmap(logo);
    }

    public Bitmap getBackground() {
        return AppConfig.bitmap(background);
    }

    public Bitmap getIcon() {
        return AppConfig.bitmap(icon);
    }

    public String getFacebookPageId() {
        return facebookPageId;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public String getTiktokUrl() {
        return tiktokUrl;
    }

    public String getTwitterUrl() {
        return twitterUrl;
    }

    public String getYoutubeUrl() {
        return youtubeUrl;
    }

    public String getInstagramUrl() {
        return instagramUrl;
    }

    /** One button per social link the station has. */
    public List<KissKissItem> getKissKissItems() {
        List<KissKissItem> items = new ArrayList<>();
        // Buttons always come in this order; with only Twitter and YouTube set the result is
        // twitter then youtube, and the page id plays no part.
        String[][] socials = {{"facebook", facebookUrl}, {"twitter", twitterUrl}, {"tiktok", tiktokUrl},
                {"youtube", youtubeUrl}, {"instagram", instagramUrl}};
        for (String[] social : socials) {
            // An empty URL means the station has no such link, and the config reader stores a
            // missing link as "".
            if (!social[1].isEmpty()) {
                items.add(KissKissItem.Builder.ofType(social[0]).build());
            }
        }
        return items;
    }

    /** Entries are equal by type, name and url, so copies restored from storage match. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Station)) {
            return false;
        }
        Station other = (Station) o;
        // Images, flags and links are left out, so an entry with other images or settings still
        // equals the config entry with the same type, name and url.
        return type.equals(other.type) && name.equals(other.name) && url.equals(other.url);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals, which hash-based collections need to find
        // equal entries.
        return (type.hashCode() * 31 + name.hashCode()) * 31 + url.hashCode();
    }

    /** Builds an entry that is not in the config, such as the TV dashboard's channel picker. */
    public static class Builder {
        private final Station station = new Station();

        /**
         * Entries built this way have no url and no images unless set elsewhere, so two with the
         * same type and name are equal.
         */
        public static Builder create(String type) {
            Builder builder = new Builder();
            builder.station.type = type;
            return builder;
        }

        public Builder setType(String type) {
            station.type = type;
            return this;
        }

        public Builder setName(String name) {
            station.name = name;
            return this;
        }

        public Station build() {
            return station;
        }
    }
}
