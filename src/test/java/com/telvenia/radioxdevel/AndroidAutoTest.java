/*
 * Drives MyAndroidAutoMusicService as a car would. Each test creates the service, hands its binder
 * to Robolectric so that a MediaBrowserCompat can bind, browses folders by media id and calls
 * session callbacks through reflection. Helpers from NotificationSessionTest launch the main
 * screen, start playback and read session metadata, while TestApp.idleUntil waits on conditions.
 * Static state such as MainActivity.instance, RadioTelveniaApplication.radioResult and the
 * PlayFragment fields is set directly to stage each case, so it must be staged before connect().
 * The last test checks the settings push switch against the system's notification setting.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.NotificationSessionTest.awaitChannel;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_MEDIA_ID;
import static com.telvenia.radioxdevel.NotificationSessionTest.meta;
import static com.telvenia.radioxdevel.NotificationSessionTest.pausePlayNextPrevious;
import static com.telvenia.radioxdevel.NotificationSessionTest.playing;
import static com.telvenia.radioxdevel.NotificationSessionTest.send;
import static com.telvenia.radioxdevel.NotificationSessionTest.serve;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;

import com.onesignal.OneSignal;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.models.AppConfig;
import com.telvenia.teleromauno.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/** J24 Android Auto through a media browser client; J25 the push subscription. */
@RunWith(RobolectricTestRunner.class)
public class AndroidAutoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MyAndroidAutoMusicService service;
    private MediaBrowserCompat browser;
    private boolean connected;

    /** Creates the service, lets a bind reach it (the system's part) and connects a media browser. */
    private void connect() {
        // podcastCategories is static and outlives each service, so it is emptied before every
        // connection to start the browse from nothing.
        ReflectionHelpers.setStaticField(MyAndroidAutoMusicService.class, "podcastCategories", new TreeMap<>());
        Intent intent = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)
                .setComponent(new ComponentName(app, MyAndroidAutoMusicService.class));
        // Only create runs here. Binding is left to the browser below.
        service = Robolectric.buildService(MyAndroidAutoMusicService.class, intent).create().get();
        // Robolectric does not route bindService to a service by itself. This registers the
        // service's binder for its component, so the browser's bind gets it.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        // Connecting is asynchronous. Callers wait on the connected flag that this callback sets.
        browser = new MediaBrowserCompat(app, intent.getComponent(), new MediaBrowserCompat.ConnectionCallback() {
            @Override
            public void onConnected() {
                connected = true;
            }
        }, null);
        browser.connect();
    }

    /** Subscribes to folders at once, as a car does to the root's tabs; null children for an error. */
    private Map<String, List<MediaItem>> browse(String... ids) {
        // containsKey tells an error (a stored null) apart from a folder that has not answered
        // yet.
        Map<String, List<MediaItem>> results = new HashMap<>();
        for (String id : ids) {
            // All subscriptions are sent before any waiting, so the folders load side by side.
            browser.subscribe(id, new MediaBrowserCompat.SubscriptionCallback() {
                @Override
                public void onChildrenLoaded(String parentId, List<MediaItem> children) {
                    results.put(parentId, children);
                }

                @Override
                public void onError(String parentId) {
                    results.put(parentId, null);
                }
            });
        }
        for (String id : ids) {
            // An empty list counts as still loading, so each folder is waited on for up to 10 s
            // until it has items or an error.
            TestApp.idleUntil(() -> results.containsKey(id) && (results.get(id) == null || !results.get(id).isEmpty()), 10000);
        }
        return results;
    }

    private static String titles(List<MediaItem> items) {
        // Titles in list form, for example "[CHANNELS, PODCAST]", so a single assertion checks
        // both names and order.
        return items.stream().map(item -> item.getDescription().getTitle()).collect(Collectors.toList()).toString();
    }

    private void carMode() {
        ((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).enableCarMode(0);
    }

    @Test
    public void carBrowsesPlaysControlsAndFollowsTheRadio() throws Exception {
        // The main screen is running and playing before the car connects, which is the case where
        // controls act on the radio.
        MainActivity main = NotificationSessionTest.launch();
        NotificationSessionTest.play();
        carMode();
        connect();
        TestApp.idleUntil(() -> connected, 5000);
        // The root and both tab folders are requested in one call.
        var tabs = browse(browser.getRoot(),
                "radioxdevel_channels_id", "radioxdevel_podcasts_id");
        assertEquals("[CHANNELS, PODCAST]", titles(tabs.get(browser.getRoot())));
        assertEquals("[Radio Uno, Radio Due, Radio Tre, Tele Uno]", titles(tabs.get("radioxdevel_channels_id")));
        assertEquals("[Mattina Insieme, Sera Musica]", titles(tabs.get("radioxdevel_podcasts_id")));
        // Media ids join a kind and its names with "~": series id plus series name, and category
        // id plus series and category names.
        String series = "podcast_series_id~Mattina Insieme";
        assertEquals("[Interviste, Rubriche]", titles(browse(series).get(series)));
        // The category's video episode is left out.
        String category = "podcast_category_id~Mattina Insieme~Rubriche";
        var episodes = browse(category).get(category);
        assertEquals("[Ricette di stagione]", titles(episodes));

        // The session is read from the service so that its callbacks can be called directly. The
        // controller connects through the token the browser received.
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mediaSession");
        MediaControllerCompat controller = new MediaControllerCompat(app, browser.getSessionToken());
        // Media id "1" picks the second channel in the listed order, which is Radio Due.
        send(session, "onPlayFromMediaId", "1", null);
        awaitChannel(main, "Radio Due");
        // Waits until the session metadata shows the new station as album and the current song as
        // title.
        TestApp.idleUntil(() -> PlayFragment.currentSong != null && "Radio Due".equals(meta(session, METADATA_KEY_ALBUM))
                && PlayFragment.currentSong.title.equals(meta(session, METADATA_KEY_DISPLAY_TITLE)), 20000);
        assertEquals(PlayFragment.currentSong.artist, meta(session, METADATA_KEY_DISPLAY_SUBTITLE));

        // Pause, play, next and previous through the session must move the main screen to Radio
        // Tre and back to Radio Due.
        pausePlayNextPrevious(main, session, controller, "Radio Tre", "Radio Due");

        // The episode's id is taken from the browse result, so the test follows whatever format
        // the service builds.
        String episode = episodes.get(0).getMediaId();
        send(session, "onPlayFromMediaId", episode, null);
        // Playing an episode must set playingPodcast to it and start playback.
        TestApp.idleUntil(() -> serve() && RadioTelveniaApplication.playingPodcast != null
                && "Ricette di stagione".equals(RadioTelveniaApplication.playingPodcast.title) && playing(), 20000);
        // The session metadata then carries the episode's media id.
        TestApp.idleUntil(() -> episode.equals(meta(session, METADATA_KEY_MEDIA_ID)), 10000);
    }

    @Test
    public void carStartsTheAppAndConnectsOnceItRuns() throws Exception {
        // A process that the car starts: no main screen; the config comes after the service.
        ReflectionHelpers.setStaticField(MainActivity.class, "instance", null);
        // The loaded config is kept aside and restored once the service is connected, so the
        // config arrives after the service.
        AppConfig config = RadioTelveniaApplication.getRadioResult();
        ReflectionHelpers.setStaticField(RadioTelveniaApplication.class, "radioResult", null);
        TestApp.start();
        carMode();
        connect();
        ReflectionHelpers.setStaticField(RadioTelveniaApplication.class, "radioResult", config);
        // Without a config the service has no session token yet, so the browser's connection stays
        // pending.
        assertNull(service.getSessionToken());
        // The service opens NotificationPlayerActivity, which forwards to SplashActivity to start
        // the app.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationPlayerActivity.class.getName(), open.getComponent().getClassName());
        Activity player = Robolectric.buildActivity(NotificationPlayerActivity.class, open).setup().get();
        assertEquals(SplashActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());

        // Once the main screen runs, the pending connection completes and the podcast folder
        // loads.
        NotificationSessionTest.launch();
        TestApp.idleUntil(() -> connected, 10000);
        var tabs = browse(browser.getRoot(), "radioxdevel_podcasts_id");
        assertEquals("[Mattina Insieme, Sera Musica]", titles(tabs.get("radioxdevel_podcasts_id")));
    }

    @Test
    public void withoutTheMainScreenControlsAreIgnoredAndUnknownFoldersAnswerAnError() throws Exception {
        // With no main screen instance the commands below have nothing to act on.
        ReflectionHelpers.setStaticField(MainActivity.class, "instance", null);
        connect();
        TestApp.idleUntil(() -> connected, 5000);
        // An unknown folder and a series id without a name both answer an error, which browse
        // records as null.
        assertNull(browse("radioxdevel_unknown_id").get("radioxdevel_unknown_id"));
        assertNull(browse("podcast_series_id").get("podcast_series_id"));

        MediaSessionCompat session = ReflectionHelpers.getField(service, "mediaSession");
        // Each control and both kinds of play request are sent with no main screen. The test
        // asserts nothing after them, so it passes when they end without an exception.
        for (String command : new String[]{"onPlay", "onPause", "onNext", "onPrevious"}) {
            send(session, command);
        }
        send(session, "onPlayFromMediaId", "0", null);
        send(session, "onPlayFromMediaId", "podcast_id~Mattina Insieme~Interviste~0", null);
        // Idling lets any work the commands posted run inside the test.
        TestApp.idleFor(300);
    }

    @Test
    public void aDestroyedServiceNoLongerFollowsTheRadio() throws Exception {
        // With no current song, the session title shows the station name.
        PlayFragment.currentSong = null;
        PlayFragment.stationName = "Radio Uno";
        connect();
        MediaSessionCompat released = ReflectionHelpers.getField(service, "mediaSession");
        assertEquals("Radio Uno", meta(released, METADATA_KEY_DISPLAY_TITLE));
        // After onDestroy, the cover-update broadcast must leave the released session's title at
        // "Radio Uno", which shows that the service no longer listens to it.
        service.onDestroy();
        PlayFragment.stationName = "Radio Due";
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("AndroidAutoIntentActionUpdateCover"));
        TestApp.idleFor(300);
        assertEquals("Radio Uno", meta(released, METADATA_KEY_DISPLAY_TITLE));
    }

    @Test
    public void pushSubscriptionStartsWithTheMainScreenAndShowsInSettings() throws Exception {
        // Clearing OneSignal's static context and app id makes the launch below initialise it from
        // scratch.
        ReflectionHelpers.setStaticField(OneSignal.class, "appContext", null);
        ReflectionHelpers.setStaticField(OneSignal.class, "appId", null);
        MainActivity main = TestApp.launch("YOUR_RADIO_ID");
        // Opening settings shows the OneSignal row, with the switch on because the device is
        // subscribed.
        main.findViewById(R.id.settings_imagebutton).performClick();
        TestApp.idleFor(500);
        assertTrue(main.findViewById(R.id.settings_onesignal_layout).isShown());
        SwitchCompat notifications = main.findViewById(R.id.settings_onesignal_switch);
        assertTrue(notifications.isChecked());
        assertEquals("Notifications on", notifications.getText().toString());

        // Turned off in the system settings; back in the app, the switch shows it.
        shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        // Pause and resume are called through Activity's internal methods, with resume given
        // "back" as its reason, to stand for a return from the system settings. The switch is
        // refreshed on resume.
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));
        TestApp.idleFor(500);
        assertFalse(notifications.isChecked());
        assertEquals("Notifications off", notifications.getText().toString());
    }
}
