/*
 * Drives the main activity in Robolectric from named configs and checks what each config decides:
 * tab count and start tab, title or logo, bar colours, the television tab bar, tab positions
 * worked out from the config's sections, and house banners or the ad view. Every launch first
 * clears what an earlier test left, and endTest clears it again and restores favoritesTabId, a
 * static the tab setup rewrites. The static helpers start the app, rebuild the screen over the
 * loaded config, get audio playing and press back.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radioxdevel.fragments.ContactFragment;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.fragments.SettingsFragment;
import com.telvenia.radioxdevel.models.AppConfig;
import com.telvenia.radioxdevel.models.AppSettings;
import com.telvenia.teleromauno.R;
import com.un4seen.bass.BASS;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

/** J2 main screen and J21 banners and ads, as the launcher starts the app. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    // A screen left from an earlier test counts favoritesTabId + 1 pages: kept as found.
    private final int pages = MainActivity.favoritesTabId;

    /**
     * JUnit makes a fresh instance per test, so pages holds favoritesTabId as it was before this
     * test; putting it back after clearing the process keeps one test's tab layout from reaching
     * the next.
     */
    @After
    public void endTest() throws Exception {
        endProcess();
        MainActivity.favoritesTabId = pages;
    }

    /** As a new process: no BASS, no playback service, nothing playing, the last screen stopped. */
    static void endProcess() {
        TestApp.newProcess();
    }

    static MainActivity launch(String config) throws Exception {
        endProcess();
        return TestApp.launch(config);
    }

    /** The main screen built anew from the loaded config. */
    static MainActivity reopen() throws Exception {
        endProcess();
        // Unlike launch, this asks for no config: the rebuilt activity reads the one already
        // loaded, so a test can change the server between the two; setup() takes it through
        // create, start, resume and visible.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the playback service the app asked for (the host runs none) until it plays. */
    static void runRequestedPlayService() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric records started services instead of running them; this waits up to 10 s for
        // the intent the app sent.
        TestApp.idleUntil(() -> shadowOf(app).peekNextStartedService() != null, 10000);
        // The service is built from that same intent and given one start command with flags 0 and
        // start id 1, as the system would deliver it.
        Robolectric.buildService(PlayFragment.PlayService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // Waits until BASS reports the stream as playing, so a back press afterwards meets the
        // playing case.
        TestApp.idleUntil(() -> BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle())
                == BASS.BASS_ACTIVE_PLAYING, 15000);
    }

    static void back(MainActivity main) {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestApp.idleFor(300);
    }

    static String title(Activity main) {
        return ((TextView) main.findViewById(R.id.main_textview_title)).getText().toString();
    }

    @Test
    public void mainScreenFollowsTheConfig() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Autoplay off keeps this launch from starting playback, so the last back press meets the
        // nothing-playing case; commit() writes the value at once, before the launch reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.sp_key_settings_autoplay), false).commit();
        MainActivity main = launch("YOUR_RADIO_ID");
        AppSettings settings = RadioTelveniaApplication.getRadioResult().getSettings();
        TabLayout tabs = main.findViewById(R.id.tbl);
        assertEquals(5, tabs.getTabCount());
        for (int i = 0; i < 5; i++) {
            assertTrue(tabs.getTabAt(i).getIcon() != null);
        }
        // DashboardLayoutType 1 starts on the menu tab, titled with the radio's name.
        assertEquals(MainActivity.menuTabId, main.getViewPager().getCurrentItem());
        assertEquals("Radio Telvenia", title(main));
        assertEquals(View.GONE, main.findViewById(R.id.toolbar_logo).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.freq_imagebutton).getVisibility());
        // Colours are the config's strings passed through Color.parseColor and compared as ARGB
        // ints with the backgrounds' ColorDrawables.
        assertEquals(Color.parseColor(settings.toolbarColor),
                ((ColorDrawable) main.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(Color.parseColor(settings.tabBarColor), ((ColorDrawable) tabs.getBackground()).getColor());

        tabs.getTabAt(MainActivity.chartTabId).select();
        TestApp.idleFor(300);
        assertEquals(main.getString(R.string.tab_chart_name), title(main));
        back(main);
        assertEquals(MainActivity.menuTabId, main.getViewPager().getCurrentItem());

        // Settings opens in main_anchor_point over the pager and hides it; the back button shows
        // the pager again.
        main.findViewById(R.id.settings_imagebutton).performClick();
        TestApp.idleFor(300);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_anchor_point) instanceof SettingsFragment);
        assertEquals(View.GONE, main.getViewPager().getVisibility());
        main.findViewById(R.id.back_imagebutton).performClick();
        assertEquals(View.VISIBLE, main.getViewPager().getVisibility());

        // Back on the start tab with nothing playing goes home.
        back(main);
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void basicLayoutShowsTheLogoAndAsksForAnAd() throws Exception {
        MainActivity main = launch("basic");
        assertEquals(2, ((TabLayout) main.findViewById(R.id.tbl)).getTabCount());
        assertEquals(MainActivity.playTabId, main.getViewPager().getCurrentItem());
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar_logo).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_textview_title).getVisibility());
        // No banner list: the ad view is asked for an ad, and hides when none fills.
        TestApp.idleUntil(() -> main.adLoaded != null, 5000);
        assertFalse(main.adLoaded);
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.banner_imageview).getVisibility());

        // Back on the start tab while audio plays asks first; "background" goes home.
        runRequestedPlayService();
        back(main);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestApp.idleFor(100);
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void televisionGetsTheTvTabBar() throws Exception {
        // Robolectric's UiModeManager shadow reports television mode; tvModeCache is cleared
        // before and, in finally, after, so the activity reads the mode anew and later tests get
        // no television.
        UiModeManager uiMode = (UiModeManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        MainActivity.tvModeCache = null;
        try {
            MainActivity main = launch("YOUR_RADIO_ID");
            assertEquals(View.VISIBLE, main.findViewById(R.id.tv_tab).getVisibility());
            assertEquals(View.GONE, main.findViewById(R.id.tbl).getVisibility());
            assertEquals(View.GONE, main.findViewById(R.id.toolbar).getVisibility());
            // No media tab on a television.
            assertEquals(View.GONE, main.findViewById(R.id.tv_tab_media).getVisibility());
            // The television buttons drive the same pager: chart moves to the chart page, while
            // info puts ContactFragment over it in main_anchor_point.
            main.findViewById(R.id.tv_tab_chart).performClick();
            TestApp.idleFor(300);
            assertEquals(MainActivity.chartTabId, main.getViewPager().getCurrentItem());
            main.findViewById(R.id.tv_tab_info).performClick();
            TestApp.idleFor(300);
            assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_anchor_point) instanceof ContactFragment);
        } finally {
            MainActivity.tvModeCache = null;
        }
    }

    /** Sections taken from the config → positions of menu, media, play, chart, favorites. */
    @Test
    public void tabsFollowTheConfiguredSections() throws Exception {
        String menu = "PlanningStation Website LastSongs VideoPodcast";
        // Each row: config keys to remove, separated by spaces, then the expected
        // getAppVersionType, then the expected positions of menu, media, play, chart and
        // favorites, -1 meaning absent. Removing Chart alone gives menu_3nd_media: chart becomes
        // -1 and favorites moves up from 4 to 3.
        String[][] cases = {
                {"", "pro", "0 1 2 3 4"},
                {"Media", "menu_3nd_chart", "0 -1 1 2 3"},
                {"Chart", "menu_3nd_media", "0 1 2 -1 3"},
                {"Chart Media", "menu", "0 -1 1 -1 2"},
                {menu, "chart_3nd_media", "-1 0 1 2 3"},
                {menu + " Media", "menu_chart", "-1 -1 0 1 2"},
                {menu + " Chart", "media", "-1 0 1 -1 2"},
                {menu + " Chart Media", "basic", "-1 -1 0 -1 1"},
        };
        // radioResult is a private static, so each case swaps in its parsed config by reflection
        // and finally puts the loaded one back.
        Field radioResult = RadioTelveniaApplication.class.getDeclaredField("radioResult");
        radioResult.setAccessible(true);
        Object saved = radioResult.get(null);
        // configureTabs is private; it runs on an activity built but never created, so no onCreate
        // runs before it.
        Method configureTabs = MainActivity.class.getDeclaredMethod("configureTabs");
        configureTabs.setAccessible(true);
        try {
            for (String[] c : cases) {
                // The file is read afresh per case so each removal starts from the full config.
                JSONObject json = new JSONObject(new String(Files.readAllBytes(
                        Paths.get("stubs/data/radio/YOUR_RADIO_ID.json")), "UTF-8"));
                for (String key : c[0].split(" ")) {
                    json.remove(key);
                }
                radioResult.set(null, AppConfig.Parser.parse(json).getResult());
                configureTabs.invoke(Robolectric.buildActivity(MainActivity.class).get());
                assertEquals(c[1], MainActivity.getAppVersionType());
                assertEquals(c[0], c[2], MainActivity.menuTabId + " " + MainActivity.mediaTabId + " "
                        + MainActivity.playTabId + " " + MainActivity.chartTabId + " " + MainActivity.favoritesTabId);
            }
        } finally {
            radioResult.set(null, saved);
        }
    }

    @Test
    public void houseBannersRotateAndOpenTheirLinks() throws Exception {
        MainActivity main = launch("YOUR_RADIO_ID");
        View banner = main.findViewById(R.id.banner_imageview);
        // Each poll taps the banner and reads the link it opened; an empty result means no banner
        // link yet. This waits for the first banner.
        TestApp.idleUntil(() -> clickedLink(main, banner).endsWith("?banner1"), 10000);
        long shown = System.currentTimeMillis();
        // The first banner stays its own 5 s.
        TestApp.idleUntil(() -> clickedLink(main, banner).endsWith("?banner2"), 10000);
        // The bound sits below 5 s since the first banner may have been up a while before a poll
        // first saw it.
        assertTrue(System.currentTimeMillis() - shown > 3000);
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
    }

    /**
     * Taps once and takes at most one started activity; the empty string stands for a tap that
     * started nothing.
     */
    private static String clickedLink(MainActivity main, View banner) {
        banner.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        return opened == null ? "" : opened.getDataString();
    }

    @Test
    public void aBannerListThatFailsToLoadFallsBackToTheAdView() throws Exception {
        // The first launch loads the config; with TestApp stopped, the reopened screen keeps that
        // config while its banner list cannot load.
        launch("YOUR_RADIO_ID");
        TestApp.stop();
        MainActivity main = reopen();
        TestApp.idleUntil(() -> main.adLoaded != null, 10000);
        assertFalse(main.adLoaded);
        assertEquals(View.GONE, main.findViewById(R.id.banner_imageview).getVisibility());
    }
}
