/*
 * Exercises favorites, sharing and the news ticker on the play tab, starting from
 * LiveRadioTest.launch. playKnownSong, share and sharedText are the shared path: play until
 * PlayFragment.currentSong has info and the screen shows it, drop the launch's started activities,
 * tap share, then unwrap the chooser to read the text sent. The favorites test reads the saved
 * list through the private loadFavoriteSongsFromSP by reflection. The failure test listens on the
 * request queue to learn when the short-link request has ended with the server stopped. BASS_Free
 * runs after each test.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.telvenia.radioxdevel.fragments.FavoriteFragment;
import com.telvenia.radioxdevel.fragments.NewsCategoryFragment;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.fragments.RecordDetailFragment;
import com.telvenia.radioxdevel.models.ChartEntry;
import com.telvenia.teleromauno.R;
import com.un4seen.bass.BASS;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** J5 favorites, J6 share and J7 the news ticker, from the play tab. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesShareTest {

    @After
    public void endPlayback() {
        // Stops any stream this test started so it cannot keep playing into the next test.
        BASS.BASS_Free();
    }

    /** Plays the default station until the song-info service has told its song. */
    static PlayFragment playKnownSong(MainActivity main) {
        PlayFragment play = LiveRadioTest.playFragment(main);
        LiveRadioTest.awaitPlaying(play);
        // Comparing the artist on screen with currentSong.artist makes the wait end only once the
        // screen shows the looked-up song, not merely when the info has arrived.
        TestApp.idleUntil(() -> PlayFragment.currentSong != null && PlayFragment.currentSong.hasInfo
                && LiveRadioTest.text(play, R.id.play_artist_text_view).equals(PlayFragment.currentSong.artist), 15000);
        return play;
    }

    /** Taps the play tab's share button; the launch's own intents are dropped first. */
    static void share(MainActivity main, PlayFragment play) {
        // Draining until null empties the queue of started activities, so the next one read is
        // whatever the share tap starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the splash's start of the main screen
        }
        LiveRadioTest.click(play, R.id.play_share_button);
    }

    static String sharedText(MainActivity main) {
        // peek leaves the intent in place, so getNextStartedActivity on the next line still takes
        // it.
        TestApp.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the ACTION_SEND intent as EXTRA_INTENT, and that intent's EXTRA_TEXT
        // is the shared text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void heartKeepsTheSongInFavoritesWhereItOpensAndIsDeleted() throws Exception {
        MainActivity main = LiveRadioTest.launch(true);
        // Starts from an empty favorites list, so the song saved below is the only entry.
        RadioTelveniaApplication.updateFavoriteSongs(new ArrayList<>(), main);
        PlayFragment play = playKnownSong(main);
        ChartEntry song = PlayFragment.currentSong;
        LiveRadioTest.click(play, R.id.play_heart_button);
        assertEquals(R.drawable.ic_ms_heart_filled, LiveRadioTest.icon(play, R.id.play_heart_button));
        // what the next process loads
        Method load = RadioTelveniaApplication.class.getDeclaredMethod("loadFavoriteSongsFromSP");
        load.setAccessible(true);
        List<ChartEntry> saved = (List<ChartEntry>) load.invoke(main.getApplication());
        assertEquals(1, saved.size());
        assertEquals(song, saved.get(0));
        // The album is compared on its own, beyond the equality of the entries.
        assertEquals(song.album, saved.get(0).album);

        main.setSelectedTab(MainActivity.favoritesTabId);
        TestApp.idleFor(500);
        // Found by its tag after half a second of idling that lets the tab switch settle.
        FavoriteFragment favorites = (FavoriteFragment) main.getSupportFragmentManager().findFragmentByTag(FavoriteFragment.FRAGMENT_TAG);
        RecyclerView list = favorites.getView().findViewById(R.id.favorite_recycler_view);
        TestApp.idleUntil(() -> list.getChildCount() == 1, 5000);
        assertEquals(song.title, ((TextView) list.getChildAt(0).findViewById(R.id.record_item_title_textview)).getText().toString());
        list.getChildAt(0).performClick();
        TestApp.idleFor(500);
        RecordDetailFragment detail = (RecordDetailFragment) main.getSupportFragmentManager().findFragmentByTag("RecordDetailFragment");
        assertEquals(song.album, ((TextView) detail.getView().findViewById(R.id.record_detail_album_textview)).getText().toString());
        // The back key closes the record detail before the list is used again.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestApp.idleFor(500);

        // A long click reveals the row's delete button, and that button asks for confirmation in
        // an AlertDialog whose positive button deletes.
        list.getChildAt(0).performLongClick();
        TestApp.idleUntil(() -> list.getChildAt(0).findViewById(R.id.record_item_delete_button).getVisibility() == View.VISIBLE, 5000);
        list.getChildAt(0).findViewById(R.id.record_item_delete_button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idleUntil(() -> list.getChildCount() == 0, 5000);
        // Deleting from the list also clears the song's favorite flag and turns the play tab's
        // heart back to its outline icon.
        assertFalse(song.isFavorite());
        assertEquals(R.drawable.ic_ms_heart, LiveRadioTest.icon(play, R.id.play_heart_button));
    }

    @Test
    public void shareSendsTheSongsShortLink() throws Exception {
        MainActivity main = LiveRadioTest.launch(true);
        PlayFragment play = playKnownSong(main);
        String artist = PlayFragment.currentSong.artist;
        share(main, play);
        String link = sharedText(main);
        // The shared text is exactly a short link of word characters under /s/ on the test server;
        // fetching it returns a page whose address holds the artist, encoded as Uri.encode encodes
        // it.
        assertTrue(link, link.matches(TestApp.BASE + "/s/\\w+"));
        String page = TestApp.get(link.substring(TestApp.BASE.length()));
        assertTrue(page, page.contains("artist=" + Uri.encode(artist)));
    }

    @Test
    public void withoutASongTheProgrammeIsSharedAndWithoutTheLinkServiceNothing() throws Exception {
        MainActivity main = LiveRadioTest.launch(false);
        PlayFragment play = LiveRadioTest.playFragment(main);
        share(main, play);
        // With autoplay off no song is known, so the text is the share message, the programme's
        // name and the page link on a second line.
        assertEquals(main.getString(R.string.share_msg_1) + " Radio Uno\n" + TestApp.BASE + "/files/page.html?share",
                sharedText(main));

        // Pressing play starts the stream, so the share below has a known song and needs a short
        // link.
        LiveRadioTest.click(play, R.id.play_play_pause_button);
        playKnownSong(main);
        AtomicBoolean failed = new AtomicBoolean();
        // A REQUEST_FINISHED event for the short-link request marks its end; with the server
        // stopped, that end is a failure.
        RadioTelveniaApplication.getRequestQueue().addRequestEventListener((request, event) -> {
            if (request.getUrl().contains("/api/short") && event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                failed.set(true);
            }
        });
        TestApp.stop();
        try {
            share(main, play);
            TestApp.idleUntil(failed::get, 10000);
            // Three hundred more milliseconds give any late start time to appear; none may.
            TestApp.idleFor(300);
            assertNull(shadowOf(main).peekNextStartedActivity());
        } finally {
            // The server is restarted even if the checks fail, so the tests that follow find it
            // running.
            TestApp.start();
        }
    }

    @Test
    public void newsTickerScrollsTheStationsNewsAndOpensTheNews() throws Exception {
        MainActivity main = LiveRadioTest.launch(false);
        PlayFragment play = LiveRadioTest.playFragment(main);
        // The expected ticker text starts with six spaces and puts "  ||  " after every title of
        // every group, in the order of news.json.
        StringBuilder titles = new StringBuilder("      ");
        JSONArray groups = new JSONObject(TestApp.get("/files/news.json")).getJSONArray("Groups");
        for (int g = 0; g < groups.length(); g++) {
            JSONArray items = groups.getJSONObject(g).getJSONArray("Items");
            for (int i = 0; i < items.length(); i++) {
                titles.append(items.getJSONObject(i).getString("Title")).append("  ||  ");
            }
        }
        TestApp.idleUntil(() -> LiveRadioTest.text(play, R.id.play_audio_news_scroll_textview).equals(titles.toString()), 5000);
        // A TextView set to marquee scrolls only while it is selected.
        assertTrue(play.getView().findViewById(R.id.play_audio_news_scroll_textview).isSelected());

        LiveRadioTest.click(play, R.id.play_audio_news_scroll_layout);
        TestApp.idleFor(500);
        // Tapping the ticker switches to the menu tab and shows a NewsCategoryFragment in its
        // anchor.
        assertEquals(MainActivity.menuTabId, main.getViewPager().getCurrentItem());
        assertTrue(main.getFragmentAt(MainActivity.menuTabId).getChildFragmentManager()
                .findFragmentById(R.id.menu_wrapper_anchor) instanceof NewsCategoryFragment);
    }
}
