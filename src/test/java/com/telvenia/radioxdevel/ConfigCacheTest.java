/*
 * Checks how RadioTelveniaApplication caches its config across four loads, each begun by setting
 * initStatus to PROGRESS and then idling until the status changes. awaitLoad requires that the
 * load ends in DONE and returns the config then in use; fetch starts a new load first. PROGRESS
 * has to be set before every load, or awaitLoad would return at once with the previous config.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.telvenia.radioxdevel.RadioTelveniaApplication.LoadStatus;
import com.telvenia.radioxdevel.models.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1: the config is cached, and kept or replaced as handleRadioResult says. */
@RunWith(RobolectricTestRunner.class)
public class ConfigCacheTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the main looper until the config load that is under way ends; returns the config in use. */
    private static AppConfig awaitLoad() {
        // Waits up to 30000 for the status to leave PROGRESS; any end other than DONE fails on the
        // next line.
        TestApp.idleUntil(() -> RadioTelveniaApplication.initStatus != LoadStatus.PROGRESS, 30000);
        assertEquals(LoadStatus.DONE, RadioTelveniaApplication.initStatus);
        return RadioTelveniaApplication.getRadioResult();
    }

    private AppConfig fetch() {
        RadioTelveniaApplication.initStatus = LoadStatus.PROGRESS;
        RadioTelveniaApplication.fetchRadioResult(app);
        return awaitLoad();
    }

    @Test
    public void storedConfigIsKeptOrReplacedAsHandleRadioResultSays() throws Exception {
        TestApp.start();
        TestApp.use("menu");
        TestApp.newRequestQueue(app);
        // First start (the Application's own, begun in onCreate): nothing is stored, so the
        // server's config is prepared and saved.
        RadioTelveniaApplication.initStatus = LoadStatus.PROGRESS;
        // Setting PROGRESS just before lets this wait cover the load the Application began in its
        // own onCreate.
        AppConfig first = awaitLoad();
        Bitmap logo = first.getLogo();
        assertNotNull(logo);

        // Next start: the saved config is read back, and kept since the server's is equal and
        // less than a week newer; its images came back with it.
        RadioTelveniaApplication.initStatus = LoadStatus.PROGRESS;
        app.onCreate();
        AppConfig restored = awaitLoad();
        // A different object with the same timestamp shows that the stored copy was read back: the
        // first config was not kept in memory, and no new one was made.
        assertNotSame(first, restored);
        assertEquals(first.timestamp, restored.timestamp);
        // The same pixel at (5, 5) shows the logo image came back with the stored config.
        assertEquals(logo.getPixel(5, 5), restored.getLogo().getPixel(5, 5));
        assertNotNull(restored.getPlaceholderBitmap());
        // Radio Tre has no logo of its own: it shows the radio's.
        assertEquals(logo.getPixel(5, 5), restored.getAllChannels().get(2).getLogo().getPixel(5, 5));
        assertNotNull(restored.getAllChannels().get(0).getBackground());

        // Equal but older than a week: replaced.
        restored.timestamp -= 8L * 24 * 60 * 60 * 1000;
        // Eight days subtracted from the timestamp put the config in use past the one-week limit,
        // so this fetch replaces it with one stamped later.
        AppConfig renewed = fetch();
        assertNotSame(restored, renewed);
        assertTrue(renewed.timestamp > first.timestamp);
        assertNotNull(renewed.getLogo());

        // Another config: replaced at once.
        TestApp.use("basic");
        // A different config replaces the stored one whatever its age; this one has a single
        // channel and no placeholder.
        AppConfig basic = fetch();
        assertEquals(1, basic.getAllChannels().size());
        assertNull(basic.getPlaceholderBitmap());
    }
}
