/*
 * Runs the replacement server as a child JVM that all tests in this JVM share, and drives the app
 * under Robolectric against it. start launches the server only when none is alive, and stop ends
 * it; get and use call its admin paths. launch chains start, use and newProcess, builds the splash
 * from the launcher intent, waits for it to ask for the main screen and builds that screen.
 * newProcess and newRequestQueue put back static state that Robolectric keeps between tests, while
 * idleUntil and idleFor advance the paused main looper as real threads (Volley, the server) run in
 * wall time.
 */
package com.telvenia.radioxdevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewRootImpl;

import com.android.volley.RequestQueue;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.fragments.PodcastDetailsFragment;
import com.un4seen.bass.BASS;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the replacement server from stubs/server on the port that R.string.server_url names,
 * starts the app as its launcher does, and lets the main looper run while network threads work.
 */
public final class TestApp {
    /**
     * Computed once at class load from server.xml; a failure there surfaces as an
     * ExceptionInInitializerError on first use of TestApp.
     */
    public static final String BASE = serverUrl();
    /**
     * Null when no server was started or after stop; only read and written inside the synchronized
     * start and stop.
     */
    private static Process process;

    private TestApp() {
    }

    /**
     * Returns at once while the process is alive, so every test can call it freely.
     */
    public static synchronized void start() throws IOException {
        if (process != null && process.isAlive()) {
            return;
        }
        // Uses the same Java installation that runs the tests to launch the server from its single
        // source file.
        String java = System.getProperty("java.home") + "/bin/java";
        // A server of an earlier test JVM may still hold the port for a moment: try again then.
        for (int attempt = 0; ; attempt++) {
            // Keys of a second, so that a test sees the key change while a station plays.
            process = new ProcessBuilder(java, "-DkeyWindowMs=1000", "stubs/server/RadioServer.java",
                    BASE.substring(BASE.lastIndexOf(':') + 1)).redirectErrorStream(true).start();
            // Echoes the server's output until a line containing "listening"; if the stream ends
            // first, line is null because the process has exited, for instance when the port is
            // still taken.
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = out.readLine()) != null && !line.contains("listening")) {
                System.out.println(line);
            }
            if (line != null) {
                // Once the server is ready, the rest of its output is read on a background thread.
                drain(out);
                break;
            }
            // Tries 0 to 40 with 250 ms pauses make 41 tries over about ten seconds before giving
            // up.
            if (attempt == 40) {
                throw new IOException("the replacement server did not start");
            }
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        // A local copy, so the hook ends this very process even after the field is nulled or
        // replaced; each successful start adds one more hook.
        Process started = process;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            started.destroy();
            try {
                started.waitFor();
            } catch (InterruptedException ignored) {
            }
        }));
    }

    /**
     * The pipe from the child has a finite buffer, and a server writing into a full pipe would
     * stall; the thread ends at end of stream when the process exits.
     */
    private static void drain(BufferedReader out) {
        new Thread(() -> {
            try {
                while (out.readLine() != null) {
                    // drained so that the server never blocks on its output
                }
            } catch (IOException ignored) {
            }
        }).start();
    }

    /**
     * Takes the text of the first element whose name attribute is server_url; with no match, find
     * is false and group throws IllegalStateException.
     */
    private static String serverUrl() {
        try {
            String values = new String(Files.readAllBytes(Paths.get("src/main/res/values/server.xml")), "UTF-8");
            Matcher url = Pattern.compile("name=\"server_url\"[^>]*>([^<]+)<").matcher(values);
            url.find();
            return url.group(1);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits for the process to end so a following start does not run beside the old one; start
     * still retries in case the port is held a moment longer.
     */
    public static synchronized void stop() throws InterruptedException {
        if (process != null) {
            process.destroy();
            process.waitFor();
            process = null;
        }
    }

    /** Makes the server answer the app's radio id with stubs/data/radio/{file}.json. */
    public static void use(String file) throws IOException {
        get("/admin/use?radio=YOUR_RADIO_ID&file=" + file);
    }

    /**
     * A plain GET against BASE; a non-2xx reply makes getInputStream throw IOException, so an
     * admin call that the server refuses fails the test.
     */
    public static String get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    /** Starts the app from its launcher intent with the given config file; returns the main screen. */
    public static MainActivity launch(String configFile) throws IOException {
        // Order matters: the server must be up and told which config to serve before the reset
        // statics let the splash begin its load.
        start();
        use(configFile);
        newProcess();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // The splash only records its startActivity; the test waits up to 20 seconds for it, then
        // builds MainActivity from that intent.
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 20000);
        Intent main = shadowOf(splash).getNextStartedActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Half a second of looper time for the main screen's first posted work.
        idleFor(500);
        return activity;
    }

    /**
     * Leaves what a new process has: Robolectric keeps static fields between tests, and an earlier
     * test's main screen stays alive, so its window is stopped and its statics are set back.
     */
    static void newProcess() {
        // Back to PROGRESS, the status that StartTest waits to see turn DONE.
        RadioTelveniaApplication.initStatus = RadioTelveniaApplication.LoadStatus.PROGRESS;
        // Fresh locks, so a lock left held by an earlier test's thread cannot block this test.
        RadioTelveniaApplication.pollLock = new ReentrantLock();
        RadioTelveniaApplication.maxMindLock = new ReentrantLock();
        RadioTelveniaApplication.playingPodcast = null;
        newRequestQueue(RuntimeEnvironment.getApplication());
        // Releases the BASS audio state left by earlier playback.
        BASS.BASS_Free();
        PlayFragment.serviceStarted = false;
        PlayFragment.audioPlaying = false;
        PlayFragment.currentSong = null;
        PlayFragment.coverBitmap = null;
        PlayFragment.setVideoFlag(false);
        PodcastDetailsFragment.podcasts = null;
        PodcastDetailsFragment.position = 0;
        MainActivity.videoActive = false;
        MainActivity.mediaSession = null;
        // These statics are private, so they are set by reflection; -1 and the empty string are
        // the values a new process starts with here.
        ReflectionHelpers.setStaticField(MainActivity.class, "lastPlaybackState", -1);
        ReflectionHelpers.setStaticField(MainActivity.class, "songTitle", "");
        // Robolectric does not destroy the previous test's main screen, so its window is marked
        // stopped through the hidden ViewRootImpl method, called by reflection.
        MainActivity last = MainActivity.getInstance();
        ViewRootImpl root = last == null ? null : last.getWindow().getDecorView().getViewRootImpl();
        if (root != null) {
            ReflectionHelpers.callInstanceMethod(root, "setWindowStopped",
                    ReflectionHelpers.ClassParameter.from(boolean.class, true));
        }
    }

    /** Runs each playback service the app asked for: the host runs none by itself. */
    public static void runPlayServices() {
        // getNextStartedService removes each recorded start from Robolectric's queue, so the loop
        // empties it; starts of any other service are consumed and not run.
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service.getComponent().getClassName().equals(PlayFragment.PlayService.class.getName())) {
                // Creates the service and delivers one start command with flags 0 and start id 1.
                Robolectric.buildService(PlayFragment.PlayService.class, service).create().startCommand(0, 1);
            }
        }
    }

    /** Gives the app the request queue that a new process makes; the old one's deliveries are gone. */
    static void newRequestQueue(Application app) {
        try {
            // The old queue must exist: it is read and stopped first, so its threads end and its
            // pending deliveries never arrive.
            Field field = RadioTelveniaApplication.class.getDeclaredField("requestQueue");
            field.setAccessible(true);
            ((RequestQueue) field.get(null)).stop();
            Method create = RadioTelveniaApplication.class.getDeclaredMethod("createRequestQueue");
            create.setAccessible(true);
            // createRequestQueue is a private method of the application, invoked on app, and its
            // result replaces the static field before starting.
            RequestQueue queue = (RequestQueue) create.invoke(app);
            field.set(null, queue);
            queue.start();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper (and its clock) until the condition holds. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        // Checks the condition before each turn, so a condition already true returns at once; past
        // the wall-clock deadline it throws AssertionError.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each turn runs 50 ms of looper time, then sleeps 10 ms so background threads can
            // progress; the app's clock can therefore run several times faster than the wall
            // clock.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while. */
    public static void idleFor(long ms) {
        // For idleFor(300) the condition becomes true 300 ms of wall time from now, and the 1300
        // ms timeout only trips if a turn hangs.
        long end = System.currentTimeMillis() + ms;
        idleUntil(() -> System.currentTimeMillis() > end, ms + 1000);
    }
}
