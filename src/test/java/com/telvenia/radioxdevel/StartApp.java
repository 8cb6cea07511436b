/*
 * Drives the app under Robolectric and saves a PNG of each screen it reaches. start launches
 * through TestApp with the config named by a system property, lets the looper run so network
 * replies land, then renders the main window. startWithServerDown stops the server and resets
 * statics before building the splash, captures the retry dialog, restarts the server and selects
 * the config before clicking Retry, then builds the main screen from the intent the splash asked
 * for. shoot is the one renderer both paths share.
 */
package com.telvenia.radioxdevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (README): Robolectric as the host starts the app from its launcher intent
 * against the replacement server and writes a PNG of each screen it reaches to the folder in
 * -Dscreens (target/screens by default). Run with -Dtest=StartApp; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Read once per test instance; the folder itself is only created in shoot, so it need not
     * exist beforehand.
     */
    private final File folder = new File(System.getProperty("screens", "target/screens"));

    /** Starts the app with the config file in -Dconfig (YOUR_RADIO_ID by default). */
    @Test
    public void start() throws Exception {
        MainActivity main = TestApp.launch(System.getProperty("config", "YOUR_RADIO_ID"));
        // Gives Volley replies and posted work time to reach the main looper before the capture; a
        // shorter wait could catch a half-filled screen.
        TestApp.idleFor(3000);
        shoot(main.getWindow().getDecorView(), "main");
    }

    /** Starts the app with the server down: the splash shows its retry dialog; Retry loads. */
    @Test
    public void startWithServerDown() throws Exception {
        // With no server and the statics back at a fresh state, the splash's own load must fail,
        // which is what brings up the dialog.
        TestApp.stop();
        TestApp.newProcess();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        shoot(splash.getWindow().getDecorView(), "splash");
        // Polls with wall-clock time, up to 30 seconds, while the looper runs.
        TestApp.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 30000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        shoot(dialog.getWindow().getDecorView(), "splash-retry-dialog");
        // The server and its config must be ready before the click, since Retry starts the new
        // load right away.
        TestApp.start();
        TestApp.use(System.getProperty("config", "YOUR_RADIO_ID"));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric only records the splash's startActivity, so the test builds MainActivity
        // from the recorded intent itself.
        TestApp.idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 30000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        TestApp.idleFor(3000);
        shoot(main.getWindow().getDecorView(), "main-after-retry");
    }

    /**
     * Draws view into an ARGB_8888 bitmap and writes it as name.png. A view that was never laid
     * out has width 0, so it is first measured and laid out at exactly 1080 by 1920;
     * Bitmap.createBitmap would throw on a zero size.
     */
    private void shoot(View view, String name) throws IOException {
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The result of mkdirs is not checked; if the folder cannot be made, opening the file
        // throws instead.
        folder.mkdirs();
        File file = new File(folder, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }
}
