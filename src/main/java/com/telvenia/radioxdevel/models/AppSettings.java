/*
 * Holds the app's theme, layout and sharing settings read from one JSON object, and keeps that
 * object as text for the flags that other code reads by name. The constructor reads everything in
 * one pass; every colour and the status bar style are required, while the layout, sharing and
 * song-info values fall back to defaults when absent.
 */
package com.telvenia.radioxdevel.models;

import com.telvenia.radioxdevel.utils.ImageUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The config's "Settings": the theme colours ("#RRGGBB"), the layout, the share addresses, and
 * the raw object for the flags read by name (IsGeoStream, BASSConfig, BannerHome ...).
 */
public class AppSettings {

    public String toolbarColor;
    public String titleColor;
    public String navColor;
    public String tabTextColor;
    public String tabSelectedColor;
    public String tabBarColor;
    public String selectedIconColor;
    public String playBarColor;
    public String iconColor;
    public String meterBarColor;
    public String meterTintColor;
    public String accentColor;
    public String tvTabBarColor;
    public String volumeIconColor;
    public String backgroundColor;
    /** "light" asks for dark status bar icons. */
    public String statusBarStyle;
    /**
     * The menu tab's screen: 1, 2, 3 and 5 the dashboard layouts, 4 the flexbox dashboard (and the
     * social screen as media tab), any other the card menu.
     */
    public Integer dashboardLayoutType;
    /** 1 shows the logo instead of the title in the toolbar. */
    public int titleMode;
    public int gridColumnsCount;
    public boolean gridItemsLabel;
    public String shareUrl;
    public String videoShareUrl;
    /** "0" turns the song info on the logo off. */
    public String songInfoMode;
    private String json;

    AppSettings(JSONObject json) throws JSONException {
        // getString throws a JSONException when a key is missing, so a settings object without any
        // one of these sixteen strings fails as a whole.
        toolbarColor = json.getString("ToolbarColor");
        titleColor = json.getString("TitleColor");
        navColor = json.getString("NavColor");
        tabTextColor = json.getString("TabTextColor");
        tabSelectedColor = json.getString("TabSelectedColor");
        tabBarColor = json.getString("TabBarColor");
        selectedIconColor = json.getString("SelectedIconColor");
        playBarColor = json.getString("PlayBarColor");
        iconColor = json.getString("IconColor");
        meterBarColor = json.getString("MeterBarColor");
        meterTintColor = json.getString("MeterTintColor");
        accentColor = json.getString("AccentColor");
        tvTabBarColor = json.getString("TvTabBarColor");
        volumeIconColor = json.getString("VolumeIconColor");
        backgroundColor = json.getString("BackgroundColor");
        statusBarStyle = json.getString("StatusBarStyle");
        // optInt gives 0 when the key is missing or not a number, and 0 falls in the "any other"
        // case, so such a config gets the card menu.
        dashboardLayoutType = json.optInt("DashboardLayoutType");
        titleMode = json.optInt("TitleMode");
        // Without the key the grid has 3 columns; a present but non-numeric value also falls back
        // to 3.
        gridColumnsCount = json.optInt("GridColumnsCount", 3);
        gridItemsLabel = json.optBoolean("GridItemsLabel");
        shareUrl = json.optString("ShareUrl");
        videoShareUrl = json.optString("VideoShareUrl");
        // The "0" default means song info on the logo is off unless the config asks for it.
        songInfoMode = json.optString("SongInfoMode", "0");
        // The whole object is kept as text, so flags that have no field here can still be read
        // through getJson.
        this.json = json.toString();
    }

    public JSONObject getJson() {
        // Each call rebuilds an object from the stored text through ImageUtils.parseJson.
        return ImageUtils.parseJson(json);
    }
}
