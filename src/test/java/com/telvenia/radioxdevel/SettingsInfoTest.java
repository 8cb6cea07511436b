/*
 * Robolectric tests for the toolbar's settings, info and frequencies screens and for a web page
 * opened from a menu tile. Each test launches through MainScreenTest, clicks a button or tile and
 * idles briefly. It then checks the fragment at the main or menu-wrapper anchor, the next started
 * activity, a switch state or the WebView's last loaded URL. A MainScreenTest instance is kept so
 * its endTest runs after every test here.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.radioxdevel.adapters.FrequencyAdapter;
import com.telvenia.radioxdevel.fragments.DashboardFragment;
import com.telvenia.radioxdevel.fragments.FrequenciesFragment;
import com.telvenia.radioxdevel.fragments.HtmlFragment;
import com.telvenia.radioxdevel.models.AppConfig;
import com.telvenia.radioxdevel.models.FrequencyItem;
import com.telvenia.radioxdevel.models.Station;
import com.telvenia.radioxdevel.utils.MyOneSignal;
import com.telvenia.teleromauno.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** J17 settings, J18 info and contacts, J19 frequencies, J20 web pages, from the toolbar and menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsInfoTest {

    /**
     * Kept only to reuse MainScreenTest's per-test teardown.
     */
    private final MainScreenTest process = new MainScreenTest();

    @After
    public void endTest() throws Exception {
        process.endTest();
    }

    /**
     * Clicks a view and takes the next started activity off the shadow queue, or null if none.
     */
    private static Intent opened(MainActivity main, int viewId) {
        main.findViewById(viewId).performClick();
        TestApp.idleFor(200);
        return shadowOf(main).getNextStartedActivity();
    }

    private static void installApp(String packageName) {
        // Registers a package with the shadow package manager, so the app finds it installed.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void settingsShowSaveAndApplyTheSwitches() throws Exception {
        MainActivity main = MainScreenTest.launch("basic");
        // Autoplay is on by default: the stream starts.
        MainScreenTest.runRequestedPlayService();
        main.findViewById(R.id.settings_imagebutton).performClick();
        TestApp.idleFor(500);
        SwitchCompat autoplay = main.findViewById(R.id.settings_autoplay_switch);
        SwitchCompat meter = main.findViewById(R.id.settings_meter_switch);
        SwitchCompat notifications = main.findViewById(R.id.settings_onesignal_switch);
        assertTrue(autoplay.isChecked());
        assertTrue(meter.isChecked());
        // The notifications switch mirrors the current MyOneSignal subscription.
        assertEquals(MyOneSignal.isSubscribed(), notifications.isChecked());

        ProgressBar meterBar = main.findViewById(R.id.db_level_progress_bar_left);
        // The meter switch toggles off and on; while on and playing, the left level bar must rise
        // above zero, and off again it must drop back to zero.
        meter.performClick();
        assertFalse(main.isMeterEnabled());
        meter.performClick();
        assertTrue(main.isMeterEnabled());
        TestApp.idleUntil(() -> meterBar.getProgress() > 0, 8000);
        meter.performClick();
        TestApp.idleUntil(() -> meterBar.getProgress() == 0, 3000);

        // A touch down, not a click, and it must open the system's notification settings for the
        // app.
        notifications.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS",
                shadowOf(main).getNextStartedActivity().getAction());

        autoplay.performClick();
        assertFalse(main.isAutoplayEnabled());

        // The next start shows the saved state and does not play.
        MainActivity next = MainScreenTest.reopen();
        // After reopening, the idle gives autoplay time to act; no requested service start means
        // it stayed off.
        TestApp.idleFor(1500);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        next.findViewById(R.id.settings_imagebutton).performClick();
        TestApp.idleFor(300);
        // Both switches must show the values saved before reopening.
        assertFalse(((SwitchCompat) next.findViewById(R.id.settings_autoplay_switch)).isChecked());
        assertFalse(((SwitchCompat) next.findViewById(R.id.settings_meter_switch)).isChecked());
    }

    @Test
    public void infoOpensTheContactsAndEachLinkInItsAppOrOnTheWeb() throws Exception {
        MainActivity main = MainScreenTest.launch("YOUR_RADIO_ID");
        AppConfig config = RadioTelveniaApplication.getRadioResult();
        Station radio = config.getStation();
        main.findViewById(R.id.info_imagebutton).performClick();
        TestApp.idleFor(300);
        assertNotNull(((ImageView) main.findViewById(R.id.contact_radio_logo_image_view)).getDrawable());

        // With neither app installed, WhatsApp opens its store page, while Instagram, Facebook and
        // YouTube open their configured URLs.
        assertEquals(config.contactInfo.website, opened(main, R.id.contact_site_layout).getDataString());
        assertEquals("market://details?id=com.whatsapp",
                opened(main, R.id.contact_whatsapp_layout).getDataString());
        assertEquals(radio.getInstagramUrl(), opened(main, R.id.contact_instagram_image_button).getDataString());
        assertEquals(radio.getFacebookUrl(), opened(main, R.id.contact_facebook_image_button).getDataString());
        assertEquals(radio.getYoutubeUrl(), opened(main, R.id.contact_youtube_image_button).getDataString());

        installApp("com.whatsapp");
        installApp("com.instagram.android");
        // With the apps installed, WhatsApp opens a send link and the Instagram intent targets the
        // Instagram package.
        assertEquals("https://api.whatsapp.com/send?phone=+390612345678",
                opened(main, R.id.contact_whatsapp_layout).getDataString());
        assertEquals("com.instagram.android",
                opened(main, R.id.contact_instagram_image_button).getPackage());

        main.findViewById(R.id.contact_mail_layout).performClick();
        TestApp.idleFor(300);
        // The mail row opens an HtmlFragment that loads the station's contactHtml.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_anchor_point) instanceof HtmlFragment);
        assertEquals(radio.contactHtml, shadowOf((WebView) main.findViewById(R.id.html_webview)).getLastLoadedUrl());
    }

    @Test
    public void frequenciesShowTheListFromTheFeed() throws Exception {
        MainActivity main = MainScreenTest.launch("YOUR_RADIO_ID");
        main.findViewById(R.id.freq_imagebutton).performClick();
        // The view may not exist until the fragment is attached, hence the null check before
        // counting four items.
        TestApp.idleUntil(() -> main.findViewById(R.id.frequencies_recycler_view) != null
                && ((RecyclerView) main.findViewById(R.id.frequencies_recycler_view)).getAdapter().getItemCount() == 4, 5000);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_anchor_point) instanceof FrequenciesFragment);
        assertEquals("Frequenze", MainScreenTest.title(main));

        // A new list handed to the adapter is the one shown.
        RecyclerView list = main.findViewById(R.id.frequencies_recycler_view);
        // Items 2 and 3 of the parsed feed replace the list, and the first row shown must then
        // read Viterbo.
        ArrayList<FrequencyItem> two = new ArrayList<>(FrequencyItem.parseList(new JSONObject(TestApp.get("/files/frequencies.json"))).subList(2, 4));
        ((FrequencyAdapter) list.getAdapter()).replaceItems(two);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Viterbo", NewsScheduleTest.text(NewsScheduleTest.row(list, 0), R.id.frequence_desc_textview));
    }

    @Test
    public void frequenciesOfTypeHtmlShowThePageWithItsName() throws Exception {
        MainActivity basic = MainScreenTest.launch("basic");
        basic.findViewById(R.id.freq_imagebutton).performClick();
        TestApp.idleFor(300);
        // In the basic config, the frequencies button loads the configured frequencies URL in a
        // WebView, titled Frequenze.
        assertEquals(RadioTelveniaApplication.getRadioResult().getFrequencies().url,
                shadowOf((WebView) basic.findViewById(R.id.html_webview)).getLastLoadedUrl());
        assertEquals("Frequenze", MainScreenTest.title(basic));
    }

    @Test
    public void aWebPageFromTheMenuShowsWithItsTitleAndBackReturns() throws Exception {
        MainActivity main = MainScreenTest.launch("YOUR_RADIO_ID");
        List<Station> entries = RadioTelveniaApplication.getRadioResult().getChannelGroups().get(0).getStations();
        int index = 0;
        // Finds the first Html entry of the first channel group; the loop has no bound, so the
        // config must contain one.
        while (!entries.get(index).type.equals("Html")) {
            index++;
        }
        Station page = entries.get(index);
        Fragment dashboard = main.getCurrentFragment().getChildFragmentManager()
                .findFragmentById(R.id.menu_wrapper_anchor);
        // Dashboard tiles are tagged with their index in the station list.
        dashboard.getView().findViewWithTag(index).performClick();
        TestApp.idleFor(500);
        Fragment shown = main.getCurrentFragment().getChildFragmentManager().findFragmentById(R.id.menu_wrapper_anchor);
        assertTrue(shown instanceof HtmlFragment);
        assertEquals(page.name, MainScreenTest.title(main));
        // The fragment's root view is itself the WebView.
        assertEquals(page.url, shadowOf((WebView) shown.getView()).getLastLoadedUrl());

        MainScreenTest.back(main);
        // Back must return to the DashboardFragment.
        assertTrue(main.getCurrentFragment().getChildFragmentManager()
                .findFragmentById(R.id.menu_wrapper_anchor) instanceof DashboardFragment);
    }
}
