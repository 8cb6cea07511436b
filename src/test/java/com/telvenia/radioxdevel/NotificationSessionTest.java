/*
 * Robolectric tests drive the app's playback notification and its media session as the system
 * would. Each test launches the main activity and waits for autoplay to start the stream in BASS.
 * It then reads the notification posted under id 569 from the shadow notification manager, fires
 * its pending intents and builds the services they name by hand, or calls the framework session's
 * callback stub by reflection. Polls go through TestApp.idleUntil, and most call serve() first so
 * that a playback service the app asked for meanwhile actually runs. Results are read from static
 * fields of PlayFragment and MainActivity after each step.
 */
package com.telvenia.radioxdevel;

import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ALBUM;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_ARTIST;
import static android.support.v4.media.MediaMetadataCompat.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.un4seen.bass.BASS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** J22 the playback notification and its buttons; J23 the media session. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSessionTest {

    /**
     * Both tests launch the app with the same config id, so they expect the same start channel and
     * channel order.
     */
    static MainActivity launch() throws Exception {
        return TestApp.launch("YOUR_RADIO_ID");
    }

    /** Runs the playback service each time the app starts it, as the system would. */
    static boolean serve() {
        // Returns true so it can lead a condition joined with && and run on every poll without
        // changing the result.
        TestApp.runPlayServices();
        return true;
    }

    /** Waits until the autoplay plays the start channel and its song is known (slow in a JVM's first test). */
    static void play() {
        // The wait needs all three together, because later steps dereference
        // PlayFragment.currentSong without a null check.
        TestApp.idleUntil(() -> serve() && playing() && PlayFragment.currentSong != null, 40000);
    }

    static boolean playing() {
        // Asks BASS about the current stream handle rather than the app's audioPlaying flag, so a
        // paused or stalled stream counts as not playing.
        return BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING;
    }

    /** Waits until a channel switch is over and the channel plays. */
    static void awaitChannel(MainActivity main, String name) {
        // The play tab's fragment is fetched once, only to read its channelSwitchBusy flag in the
        // poll below.
        PlayFragment player = (PlayFragment) main.getFragmentAt(MainActivity.playTabId);
        // The wait needs the title, a cleared channelSwitchBusy and a playing stream, so that a
        // command sent next does not arrive while a switch is still under way.
        TestApp.idleUntil(() -> serve() && name.equals(PlayFragment.programTitle) && !player.channelSwitchBusy
                && playing(), 20000);
    }

    /** A field of the metadata last set on a session (Robolectric's framework controller has none). */
    /** Pause, play, next and previous sent to the session; each reaches the player. */
    static void pausePlayNextPrevious(MainActivity main, MediaSessionCompat session,
            MediaControllerCompat controller, String next, String previous) throws Exception {
        // Pause is checked three ways: BASS no longer playing, PlayFragment.audioPlaying false,
        // and STATE_PAUSED as seen through the controller.
        send(session, "onPause");
        TestApp.idleUntil(() -> !playing() && !PlayFragment.audioPlaying
                && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED, 10000);
        // serve() runs in the wait so that a service start requested on resume is carried out.
        send(session, "onPlay");
        TestApp.idleUntil(() -> serve() && playing()
                && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING, 20000);
        // Next and then previous must land on the two given channel names, each switch fully over
        // before the following command.
        send(session, "onNext");
        awaitChannel(main, next);
        send(session, "onPrevious");
        awaitChannel(main, previous);
    }

    /**
     * Reads mMetadata from the compat session's mImpl by reflection. Returns null until metadata
     * has been set, so callers keep the expected value on the left of equals.
     */
    static String meta(MediaSessionCompat session, String key) {
        MediaMetadataCompat metadata = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mImpl"), "mMetadata");
        return metadata == null ? null : metadata.getString(key);
    }

    /** A controller's command (onPlay, onNext ...) as the system's session service hands it over. */
    static void send(MediaSessionCompat session, String command, Object... args) throws Exception {
        // mCbStub is the framework session's callback object; calling its methods mimics a command
        // arriving from outside the app rather than through a local controller.
        Object stub = ReflectionHelpers.getField(session.getMediaSession(), "mCbStub");
        // Methods are matched by name only, so the first one found is called, and the argument
        // count built below must fit it or invoke throws.
        for (Method method : stub.getClass().getMethods()) {
            if (method.getName().equals(command)) {
                // Every stub command takes three caller values first (a package name and two
                // ints), then its own arguments; for onPlayFromMediaId the media id and a null are
                // appended.
                List<Object> all = new ArrayList<>(Arrays.asList("com.example.controller", 1, 10001));
                all.addAll(Arrays.asList(args));
                method.invoke(stub, all.toArray());
                return;
            }
        }
        // An unknown command name fails the test instead of silently doing nothing.
        throw new AssertionError(command);
    }

    private static Notification notification() {
        // Returns whatever notification is currently posted under id 569, or null if none, so
        // callers use it only after play() has had one posted.
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(569);
    }

    private static String buttons() {
        // Joins action titles each followed by a comma, for example ADD,PREV,STOP,NEXT,SILENCE, so
        // button order is compared as one string.
        return Arrays.stream(notification().actions).map(action -> action.title + ",").collect(Collectors.joining());
    }

    /** Presses a button once it shows; its intent reaches NotificationIntentService. */
    private static void press(int button, String title, BooleanSupplier done) throws Exception {
        // Waits for the expected title at that index, since a press can change a title in place,
        // such as STOP turning into PLAY.
        TestApp.idleUntil(() -> serve() && title.equals(notification().actions[button].title), 10000);
        Notification.Action action = notification().actions[button];
        assertTrue(shadowOf(action.actionIntent).isImmutable());
        action.actionIntent.send();
        // Sending the intent only records a service start; the test takes that intent and runs
        // NotificationIntentService itself, with flags 0 and start id 1.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationIntentService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(NotificationIntentService.class, intent).create().startCommand(0, 1);
        // Then waits for the effect the caller names, serving playback starts along the way.
        TestApp.idleUntil(() -> serve() && done.getAsBoolean(), 20000);
    }

    @Test
    public void notificationShowsTheSongAndItsButtonsAct() throws Exception {
        MainActivity main = launch();
        play();
        // Polls until the notification's title catches up with the current song.
        TestApp.idleUntil(() -> PlayFragment.currentSong.title.equals(
                notification().extras.getString(Notification.EXTRA_TITLE)), 10000);
        // The notification's channel id is expected to be the same number as the notification id,
        // as a string.
        assertEquals("569", notification().getChannelId());
        assertEquals(PlayFragment.currentSong.artist, notification().extras.getString(Notification.EXTRA_TEXT));
        // The fifth button depends on the volume: SILENCE when it is above zero, VOLUME UP when it
        // is zero.
        String volume = MainActivity.currentVolume > 0 ? "SILENCE" : "VOLUME UP";
        assertEquals("ADD,PREV,STOP,NEXT," + volume + ",", buttons());

        // Adding the song as a favourite must turn the first button into REMOVE.
        press(0, "ADD", () -> PlayFragment.currentSong.isFavorite() && buttons().startsWith("REMOVE,"));
        // The volume button must change its own title, and MainActivity.currentVolume must then
        // match the music stream volume the AudioManager reports.
        press(4, volume, () -> !buttons().endsWith(volume + ","));
        assertEquals((int) MainActivity.currentVolume, MainActivity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // NEXT from Radio Uno goes to Radio Due and PREV goes back; awaitChannel makes sure each
        // switch is over before the next press.
        press(3, "NEXT", () -> "Radio Due".equals(PlayFragment.programTitle));
        awaitChannel(main, "Radio Due");
        press(1, "PREV", () -> "Radio Uno".equals(PlayFragment.programTitle));
        awaitChannel(main, "Radio Uno");
        // STOP and PLAY share index 2: after stopping, the same button reads PLAY.
        press(2, "STOP", () -> !playing() && !PlayFragment.audioPlaying);
        press(2, "PLAY", NotificationSessionTest::playing);

        // Moves to the menu tab first, so that the tap on the notification has to bring back the
        // play tab.
        main.setSelectedTab(MainActivity.menuTabId);
        TestApp.idleFor(300);
        // Tapping the notification body opens NotificationPlayerActivity, which starts
        // MainActivity; the running main instance then shows the play tab.
        notification().contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NotificationPlayerActivity.class.getName(), tap.getComponent().getClassName());
        NotificationPlayerActivity opened = Robolectric.buildActivity(NotificationPlayerActivity.class, tap).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
        TestApp.idleUntil(() -> main.getViewPager().getCurrentItem() == MainActivity.playTabId, 5000);

        // A playback service that has ended takes no more foreground requests.
        PlayFragment.PlayService ended = Robolectric.buildService(PlayFragment.PlayService.class)
                .create().startCommand(0, 1).destroy().get();
        // A service that was created, started and then destroyed gets the stop-foreground
        // broadcast, and must not stop foreground in reply.
        LocalBroadcastManager.getInstance(main).sendBroadcastSync(new Intent("com.telvenia.teleromauno.stopforeground"));
        assertFalse(shadowOf(ended).isForegroundStopped());
    }

    @Test
    public void mediaSessionControlsReachThePlayerAndCarryTheSong() throws Exception {
        MainActivity main = launch();
        Application app = RuntimeEnvironment.getApplication();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setBluetoothA2dpOn(true);
        play();
        // The session is a static field of MainActivity; its metadata is read through meta()
        // because the controller here returns none.
        MediaSessionCompat session = MainActivity.mediaSession;
        TestApp.idleUntil(() -> PlayFragment.currentSong.title.equals(meta(session, METADATA_KEY_TITLE)), 10000);
        assertEquals(PlayFragment.currentSong.artist, meta(session, METADATA_KEY_ARTIST));
        // The album field carries the channel's name.
        assertEquals("Radio Uno", meta(session, METADATA_KEY_ALBUM));
        // The controller does report playback state, which must say playing and include skip to
        // next in its actions mask.
        MediaControllerCompat controller = new MediaControllerCompat(app, session.getSessionToken());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
        assertTrue((controller.getPlaybackState().getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0);

        pausePlayNextPrevious(main, session, controller, "Radio Due", "Radio Uno");
        // Media id 2 is expected to select Radio Tre; the test waits for the switch and then for
        // the session's album to show the new channel.
        send(session, "onPlayFromMediaId", "2", null);
        awaitChannel(main, "Radio Tre");
        TestApp.idleUntil(() -> "Radio Tre".equals(meta(session, METADATA_KEY_ALBUM)), 20000);
    }
}
