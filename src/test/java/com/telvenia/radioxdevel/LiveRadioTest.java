/*
 * Drives live playback through the real PlayFragment and its PlayService, while BASS calls read
 * streams from the test server or from IcyStream, a local ICY server whose tags the test sets.
 * launch writes the autoplay preference and then starts the app. runService hands the started
 * intent to a service it creates or reuses the way the host would. awaitPlaying waits until BASS
 * reports playing and the progress circle is gone. The static service field carries the running
 * service between these helpers and is reset by launch. Every test ends with BASS_Free.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.RequestQueue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.models.Station;
import com.telvenia.teleromauno.R;
import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** J3 live radio and J4 now playing, with BASS's replacement reading the server's streams. */
@RunWith(RobolectricTestRunner.class)
public class LiveRadioTest {
    /**
     * Null until runService first creates it; launch resets it, so each test starts with a new
     * service.
     */
    static ServiceController<PlayFragment.PlayService> service;

    /** Starts the app as a new process would, with the autoplay setting given. */
    static MainActivity launch(boolean autoplay) throws IOException {
        service = null;
        // Written before the launch, so the app sees the chosen autoplay setting from its start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("settings_autoplay", autoplay).commit();
        MainActivity main = TestApp.launch("YOUR_RADIO_ID");
        // The 20 s logo loop would outlive the test and post into the next one.
        RadioTelveniaApplication.getRadioResult().getTheme().logoAnimation = 0;
        return main;
    }

    /** Ends the streams, as the process's end would. */
    @After
    public void endPlayback() {
        BASS.BASS_Free();
    }

    /** Runs the PlayService the app started, as the host does: a new one once it stopped itself. */
    static void runService() {
        // Waits for the app's startService call; getNextStartedService on the next line then takes
        // that intent off the queue.
        TestApp.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null, 10000);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // A service that stopped itself is replaced by a new one, as the system would create;
        // otherwise the same instance receives the next start.
        if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
            service = Robolectric.buildService(PlayFragment.PlayService.class, intent).create();
        }
        // Calls onStartCommand with flags 0 and start id 1.
        service.withIntent(intent).startCommand(0, 1);
    }

    static PlayFragment playFragment(MainActivity main) {
        return (PlayFragment) main.getFragmentAt(MainActivity.playTabId);
    }

    static int state() {
        // The activity state of the fragment's current stream handle, compared with the
        // BASS_ACTIVE_ constants.
        return BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
    }

    static String text(PlayFragment play, int id) {
        return ((TextView) play.getView().findViewById(id)).getText().toString();
    }

    static void click(PlayFragment play, int id) {
        play.getView().findViewById(id).performClick();
    }

    static boolean visible(PlayFragment play, int id) {
        return play.getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    static int icon(PlayFragment play, int id) {
        // The resource id the drawable was made from, so icons are compared by id rather than by
        // their pixels.
        return shadowOf(((ImageView) play.getView().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Runs the service the play request started and waits until the stream plays on screen. */
    static void awaitPlaying(PlayFragment play) {
        runService();
        // Both conditions are needed: BASS playing alone does not mean the screen has left its
        // buffering state.
        TestApp.idleUntil(() -> state() == BASS.BASS_ACTIVE_PLAYING && !visible(play, R.id.play_circle_progress_bar), 20000);
    }

    @Test
    public void playStopSwitchStationsFocusAndVolume() throws Exception {
        MainActivity main = launch(true);
        PlayFragment play = playFragment(main);
        runService();
        // The circle must first appear, so playback is seen passing through buffering.
        TestApp.idleUntil(() -> visible(play, R.id.play_circle_progress_bar), 5000);
        TestApp.idleUntil(() -> state() == BASS.BASS_ACTIVE_PLAYING && !visible(play, R.id.play_circle_progress_bar)
                && icon(play, R.id.play_play_pause_button) == R.drawable.ic_ms_pause, 20000);
        // The meter runs one loop at a time. On a slow machine the loop begun at the start may give
        // up waiting for playback while holding it; the meter then shows on the next play.
        ProgressBar meter = main.findViewById(R.id.db_level_progress_bar_left);
        boolean[] idle = new boolean[1];
        // Because of the ||, tryLock is tried only while the meter still reads 0; a successful try
        // ends the wait with this thread holding the lock and sets idle[0].
        TestApp.idleUntil(() -> meter.getProgress() > 0 || (idle[0] = main.meterLock.tryLock()), 10000);
        if (idle[0]) {
            // The lock is given back at once, so the meter loop that startMeter begins can take
            // it.
            main.meterLock.unlock();
            main.startMeter();
            TestApp.idleUntil(() -> meter.getProgress() > 0, 5000);
        }

        click(play, R.id.play_play_pause_button);
        TestApp.idleFor(200);
        // Two hundred milliseconds after the tap, BASS already reports the stream as stopped.
        assertEquals(BASS.BASS_ACTIVE_STOPPED, state());
        assertEquals(R.drawable.ic_ms_play, icon(play, R.id.play_play_pause_button));
        // Played again after the server's key has changed twice: the station's address keeps its key.
        TestApp.idleFor(2000);
        click(play, R.id.play_play_pause_button);
        awaitPlaying(play);

        click(play, R.id.play_next_button);
        TestApp.idleFor(300);
        awaitPlaying(play);
        assertEquals("Radio Due", PlayFragment.programTitle);
        click(play, R.id.play_channels_cardview);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 2 of the station picker is Radio Tre, the third station.
        shadowOf(picker.getListView()).performItemClick(2);
        TestApp.idleFor(300);
        awaitPlaying(play);
        assertEquals("Radio Tre", PlayFragment.programTitle);
        // Radio Tre's stream carries ICY metadata, so BASS returns META tags for it.
        assertTrue(BASS.BASS_ChannelGetTags(PlayFragment.getStreamHandle(), BASS.BASS_TAG_META) != null);

        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // The listener from the last focus request is called directly, in place of the system
        // reporting a change of focus.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(BASS.BASS_ACTIVE_STOPPED, state());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        awaitPlaying(play);

        click(play, R.id.play_volume_button);
        SeekBar slider = play.getView().findViewById(R.id.play_volume_seek_bar);
        assertEquals(View.VISIBLE, slider.getVisibility());
        // Moving the slider to 3 sets the music stream volume to 3; a volume-up key then raises it
        // by one to 4, and the slider hides on its own within 10000.
        slider.setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        TestApp.idleUntil(() -> slider.getVisibility() != View.VISIBLE, 10000);
    }

    @Test
    public void nowPlayingShowsTaggedSongInfoCoverAndProviderSong() throws Exception {
        MainActivity main = launch(true);
        PlayFragment play = playFragment(main);
        awaitPlaying(play);
        // Ends when the cover is fetched and the very same Bitmap object is set as radioLogoView's
        // tag.
        TestApp.idleUntil(() -> PlayFragment.currentSong != null && PlayFragment.coverBitmap != null
                && play.radioLogoView.getTag() == PlayFragment.coverBitmap, 15000);
        // The tag must begin StreamTitle='artist - title' exactly as the screen shows them, and
        // the album must read "(yyyy) name": four digits in brackets, a space, then a character
        // that is not a space.
        TestApp.idleUntil(() -> ((String) BASS.BASS_ChannelGetTags(PlayFragment.getStreamHandle(), BASS.BASS_TAG_META))
                .startsWith("StreamTitle='" + text(play, R.id.play_artist_text_view) + " - " + text(play, R.id.play_title_text_view) + "'")
                && text(play, R.id.play_album_text_view).matches("\\(\\d{4}\\) \\S.*"), 10000);
        assertEquals(text(play, R.id.play_artist_text_view), ((TextView) main.findViewById(R.id.playbar_artist_text_view)).getText().toString());

        click(play, R.id.play_next_button);
        TestApp.idleFor(300);
        awaitPlaying(play);
        TestApp.idleUntil(() -> PlayFragment.currentSong != null && PlayFragment.coverBitmap != null
                && play.radioLogoView.getTag() == PlayFragment.coverBitmap, 20000);
        TestApp.idleUntil(() -> {
            try {
                // The server's now-playing answer for station 2 must name the artist on screen.
                // The IOException is rethrown as an AssertionError because the lambda cannot throw
                // a checked exception.
                return TestApp.get("/api/nowplaying/2").contains("\"Artist\": \"" + text(play, R.id.play_artist_text_view) + "\"");
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }, 20000);
        ImageView background = play.getView().findViewById(R.id.logo_bg);
        // Once the cover is in, the background shows a bitmap other than the cover.
        TestApp.idleUntil(() -> background.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) background.getDrawable()).getBitmap() != PlayFragment.coverBitmap, 5000);
        // The provider's 15 s poll goes on while a stream plays: it is left with a station without one.
        click(play, R.id.play_next_button);
    }

    @Test
    public void noAutoplayWhenOffStreamErrorsAndDropsRecover() throws Exception {
        MainActivity main = launch(false);
        PlayFragment play = playFragment(main);
        TestApp.idleFor(1000);
        // A second of idling has started no service, since autoplay is off.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        // With the test server stopped the service starts but the stream cannot open, so the
        // offline message shows and the button returns to play.
        TestApp.stop();
        click(play, R.id.play_play_pause_button);
        runService();
        TestApp.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 10000);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains(main.getString(R.string.radio_offline_msg)));
        TestApp.idleUntil(() -> icon(play, R.id.play_play_pause_button) == R.drawable.ic_ms_play, 5000);

        TestApp.start();
        click(play, R.id.play_play_pause_button);  // one tap plays again
        awaitPlaying(play);
        // The handle is kept so the stream opened again can be recognised by a different handle.
        int dropped = PlayFragment.getStreamHandle();
        TestApp.get("/admin/drop");
        // the buffer plays out, then the app shows buffering and opens the stream again
        TestApp.idleUntil(() -> visible(play, R.id.play_circle_progress_bar), 20000);
        // A new handle that is playing shows the stream was opened afresh after the drop.
        TestApp.idleUntil(() -> state() == BASS.BASS_ACTIVE_PLAYING && PlayFragment.getStreamHandle() != dropped, 20000);
    }

    /** A live stream of silence with the ICY metadata the test sets; 6 s come at once, then real time. */
    static class IcyStream {
        final HttpServer server;
        /**
         * Volatile because the test thread sets it while a server thread reads it once for each
         * block.
         */
        volatile String meta;

        IcyStream(String meta) throws IOException {
            this.meta = meta;
            // Port 0 lets the system choose a free port, which the test reads back from
            // server.getAddress().
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", this::stream);
            // A cached pool gives every connection its own thread, so one endless stream does not
            // hold up other connections.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }

        void stream(HttpExchange ex) throws IOException {
            // icy-metaint 4410 tells the client that a metadata block follows every 4410 audio
            // bytes; a length of 0 in sendResponseHeaders makes the body chunked with no fixed
            // end.
            ex.getResponseHeaders().set("icy-metaint", "4410");
            ex.sendResponseHeaders(200, 0);
            byte[] audio = new byte[4410];
            // Only the first block opens with a WAV header: mono 16-bit PCM at 22050 Hz and 44100
            // bytes a second, with both sizes set to -1 because the length is unknown. Each
            // 4410-byte block is therefore 0.1 s of sound, and the zero bytes after the header are
            // silence.
            ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes()).putInt(-1)
                    .put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(22050)
                    .putInt(44100).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(-1);
            String sent = null;
            try (OutputStream out = ex.getResponseBody()) {
                for (int block = 0; ; block++) {
                    out.write(audio);
                    // Every later block is all zeros: silence with no header.
                    audio = new byte[4410];
                    String text = meta;
                    // A text already sent goes out as an empty block, so the client receives each
                    // tag only once.
                    byte[] bytes = text.equals(sent) ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
                    // The length byte counts 16-byte units: a 40-byte text pads to 48 bytes,
                    // making a 49-byte block whose first byte is 3, while an empty text gives the
                    // single byte 0.
                    byte[] metaBlock = new byte[1 + (bytes.length + 15) / 16 * 16];
                    metaBlock[0] = (byte) ((metaBlock.length - 1) / 16);
                    System.arraycopy(bytes, 0, metaBlock, 1, bytes.length);
                    out.write(metaBlock);
                    out.flush();
                    sent = text;
                    // Blocks 0 to 61 are written without pause, about 6 s of audio; after that
                    // every block waits 100 ms, which keeps the stream at real time.
                    if (block > 60) {
                        Thread.sleep(100);
                    }
                }
            } catch (InterruptedException e) {
                // the test ended
            }
        }

        /** Sends the tag once the last one's read is over, and waits for it on screen. */
        void await(PlayFragment play, String meta, String artist, String title, String album) {
            // Half a second of idling first lets the handling of the previous tag finish before
            // the new one is set.
            TestApp.idleFor(500);
            this.meta = meta;
            // BASS must report exactly the new text as the stream's META tag before the screen is
            // checked.
            TestApp.idleUntil(() -> meta.equals(BASS.BASS_ChannelGetTags(PlayFragment.getStreamHandle(), BASS.BASS_TAG_META)), 5000);
            TestApp.idleFor(300);
            TestApp.idleUntil(() -> text(play, R.id.play_artist_text_view).equals(artist)
                    && text(play, R.id.play_title_text_view).equals(title)
                    && text(play, R.id.play_album_text_view).equals(album), 10000);
        }
    }

    @Test
    public void icyTitlesGiveTheSongAndAnUnchangedSongIsKept() throws Exception {
        IcyStream icy = new IcyStream("StreamTitle='Aurora Lane - Morning Light';");
        MainActivity main = launch(false);
        // Counts song-info requests queued and finished, so the test can wait until none are in
        // flight and check how many were made.
        AtomicInteger asked = new AtomicInteger();
        AtomicInteger answered = new AtomicInteger();
        RadioTelveniaApplication.getRequestQueue().addRequestEventListener((request, event) -> {
            if (request.getUrl().contains("/api/songinfo")) {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                    asked.incrementAndGet();
                } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                    answered.incrementAndGet();
                }
            }
        });
        PlayFragment play = playFragment(main);
        // Radio Tre plays the test's stream
        Station station = RadioTelveniaApplication.getRadioResult().getAllChannels().get(2);
        // Radio Tre's address is pointed at the local ICY server before the app switches to that
        // station.
        station.url = "http://127.0.0.1:" + icy.server.getAddress().getPort() + "/live";
        play.switchStation(station);
        TestApp.idleFor(300);
        click(play, R.id.play_play_pause_button);
        awaitPlaying(play);
        icy.await(play, icy.meta, "Aurora Lane", "Morning Light", "(2019) Open Roads");
        // A tag split by tildes is read as artist, title and year, and the lookup fills in the
        // album.
        icy.await(play, "StreamTitle='Nova Skyline~Neon Rain~2020';", "Nova Skyline", "Neon Rain", "(2020) Night Drive");
        // A tag that names no song leaves the station's own name and programme on screen with an
        // empty album.
        icy.await(play, "StreamTitle='Jingle';", "Radio Tre", "Musica indipendente", "");
        // unknown to the song-info service: the stream's text stays
        icy.await(play, "StreamTitle='Simon &amp; Garfunkel - The Boxer';", "Simon & Garfunkel", "The Boxer", "");

        // The same song in a new tag: the first such tag on a stream is looked up, later ones not.
        icy.await(play, "StreamTitle='Simon &amp; Garfunkel - The Boxer';StreamUrl='1';", "Simon & Garfunkel", "The Boxer", "");
        // The count is taken only after every lookup has finished, so a request still in flight
        // cannot be counted against the third tag.
        TestApp.idleUntil(() -> asked.get() == answered.get(), 5000);
        int before = asked.get();
        icy.await(play, "StreamTitle='Simon &amp; Garfunkel - The Boxer';StreamUrl='2';", "Simon & Garfunkel", "The Boxer", "");
        TestApp.idleFor(500);
        assertEquals(before, asked.get());

        // With a song-info id, an unchanged answer keeps the song on screen and leaves one
        // follow-up lookup waiting, however many unchanged answers came.
        station.songInfoId = "3";
        // Each round stops and restarts the stream with two taps, so every round starts a new
        // stream with a new first tag.
        for (int replay = 0; replay < 2; replay++) {
            click(play, R.id.play_play_pause_button);
            click(play, R.id.play_play_pause_button);
            awaitPlaying(play);
            TestApp.idleFor(1000);
            TestApp.idleUntil(() -> asked.get() == answered.get(), 5000);
            assertEquals("The Boxer", text(play, R.id.play_title_text_view));
        }
        before = asked.get();
        // Ten seconds of main-looper time let the waiting lookup run; the count rising by exactly
        // one shows the two rounds left only one lookup waiting.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(1, asked.get() - before);
        // stop(0) stops the server without waiting for open exchanges to finish.
        icy.server.stop(0);
    }
}
