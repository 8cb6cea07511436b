/*
 * Robolectric tests of the startup path from the launcher intent to the main screen. Each test
 * either uses TestApp.launch for the normal path or drives stop, start and newProcess by hand to
 * reach a failing or interrupted load. Whether the splash asked for the main screen is read from
 * Robolectric's queue of started activities, where getNextStartedActivity consumes one intent per
 * call. All tests share the one server process and depend on newProcess to undo statics an earlier
 * test left behind.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J1: the launcher opens the splash, the config loads from the server, and the main screen opens. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Passes only if the config fetched from the server was stored in the application and the play
     * tab was given a nonnegative id before the pager was built.
     */
    @Test
    public void launcherOpensMainScreenWithConfig() throws Exception {
        MainActivity main = TestApp.launch("YOUR_RADIO_ID");
        assertNotNull(RadioTelveniaApplication.getRadioResult());
        assertEquals("Radio Telvenia", RadioTelveniaApplication.getRadioResult().getRadioName());
        assertTrue(MainActivity.playTabId >= 0);
        assertNotNull(main.findViewById(com.telvenia.teleromauno.R.id.pager));
    }

    @Test
    public void failedLoadShowsRetryDialogAndRetryLoads() throws Exception {
        // Stopping the server before the statics are reset and the splash is built makes the first
        // load fail.
        TestApp.stop();
        TestApp.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        TestApp.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 30000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // The server comes back before Retry so that the retried load reaches it.
        TestApp.start();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 20000);
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPlaceTheGeoServiceDoesNotKnowStillOpensTheMainScreen() throws Exception {
        TestApp.start();
        // The server's admin path makes the geo lookup answer that the place is unknown; the
        // finally sets it back so later tests on the same server see the default.
        TestApp.get("/admin/geo?known=false");
        try {
            assertNotNull(TestApp.launch("YOUR_RADIO_ID"));
        } finally {
            TestApp.get("/admin/geo?known=true");
        }
    }

    /**
     * After a full launch a second splash is built; within a second it must have requested the
     * main screen exactly once, so the first read finds an intent and the second finds the queue
     * empty.
     */
    @Test
    public void theSplashResumedBesideTheMainScreenOpensItOnce() throws Exception {
        TestApp.launch("YOUR_RADIO_ID");
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        TestApp.idleFor(1000);
        assertNotNull(shadowOf(splash).getNextStartedActivity());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /**
     * The splash is destroyed right after setup, before the load ends; the test then waits for
     * initStatus to reach DONE plus one more second, so any late callback has had its chance to
     * start an activity.
     */
    @Test
    public void aSplashClosedBeforeTheConfigLoadsOpensNothing() throws Exception {
        TestApp.start();
        TestApp.use("YOUR_RADIO_ID");
        TestApp.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        splash.pause().stop().destroy();
        TestApp.idleUntil(() -> RadioTelveniaApplication.initStatus == RadioTelveniaApplication.LoadStatus.DONE, 20000);
        TestApp.idleFor(1000);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
