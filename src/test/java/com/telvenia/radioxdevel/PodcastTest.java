/*
 * Robolectric tests for audio podcasts, JSON feeds and video podcasts, driven through the menu tab
 * as a user would. Rows are found by title in whichever fragment sits at the menu wrapper's anchor
 * and tapped. Playback is then followed through RadioTelveniaApplication.playingPodcast,
 * PlayFragment and the BASS stream handle. Feeds come from TestApp's server and are parsed with
 * Podcast.parseCategories. Some lists are refilled through their adapters to check that the rows
 * shown follow the new data. Video playback is checked by resolving the started activity to
 * PlayVideoActivity, building it and listening to its player.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.telvenia.radioxdevel.adapters.NewsAdapter2;
import com.telvenia.radioxdevel.adapters.PodcastAdapter;
import com.telvenia.radioxdevel.adapters.PodcastEpisodeAdapter;
import com.telvenia.radioxdevel.fragments.MenuWrapperFragment;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.fragments.PodcastDetailsFragment;
import com.telvenia.radioxdevel.models.NewsItem2;
import com.telvenia.radioxdevel.models.Podcast;
import com.telvenia.teleromauno.R;
import com.un4seen.bass.BASS;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

/** J9 podcasts and JSON feeds, J10 video podcasts. */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {

    /**
     * The menu tab shows its screens as child fragments at menu_wrapper_anchor; this returns the
     * one on top, or null.
     */
    static Fragment top(MainActivity main) {
        return ((MenuWrapperFragment) main.getFragmentAt(MainActivity.menuTabId))
                .getChildFragmentManager().findFragmentById(R.id.menu_wrapper_anchor);
    }

    /** Waits for the menu tab's list to show a row titled title, and taps it. */
    static void tap(MainActivity main, int list, int titleView, String title) {
        // Polls because the list fills asynchronously, then looks the row up again rather than
        // keeping the one found in the poll.
        TestApp.idleUntil(() -> row(main, list, titleView, title) != null, 10000);
        row(main, list, titleView, title).performClick();
        // The short idle lets the click's fragment transaction finish before the next step.
        TestApp.idleFor(300);
    }

    static View row(MainActivity main, int list, int titleView, String title) {
        // Each step tolerates null, so the helper can be polled while the screen is still being
        // built.
        View root = top(main) == null ? null : top(main).getView();
        RecyclerView recycler = root == null ? null : root.findViewById(list);
        // Only children currently attached to the RecyclerView are searched, so a row scrolled out
        // of view is not found.
        for (int i = 0; recycler != null && i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            // Every attached row must hold a TextView under titleView, or the cast throws.
            if (title.equals(((TextView) row.findViewById(titleView)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    static PlayFragment play(MainActivity main) {
        return (PlayFragment) main.getFragmentAt(MainActivity.playTabId);
    }

    /** The system starts the service the player asks for. */
    static void startService() {
        TestApp.runPlayServices();
    }

    static void idleUntilPlaying(String title) {
        // Runs pending service starts on each poll. It then needs the titled episode as
        // playingPodcast and the BASS stream playing.
        TestApp.idleUntil(() -> {
            startService();
            return RadioTelveniaApplication.playingPodcast != null && title.equals(RadioTelveniaApplication.playingPodcast.title)
                    && BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle()) == BASS.BASS_ACTIVE_PLAYING;
        }, 20000);
    }

    @Test
    public void seriesCategoryEpisodePlaysSeeksMovesOnAndBackToLive() throws Exception {
        MainActivity main = TestApp.launch("YOUR_RADIO_ID");
        VideoTest.clickDashboard(main, "Podcast");
        // A series of one category shows its episodes at once; back returns to the series.
        tap(main, R.id.podcast_category_list_recycler_view, R.id.podcast_category_title_textview, "Sera Musica");
        TestApp.idleUntil(() -> row(main, R.id.podcast_list_recycler_view, R.id.podcast_title_textview, "Live al teatro") != null, 9000);
        // Episodes handed to the list are the ones it shows.
        RecyclerView episodes = top(main).getView().findViewById(R.id.podcast_list_recycler_view);
        ((PodcastEpisodeAdapter) episodes.getAdapter()).replaceEpisodes(
                Podcast.parseCategories(new JSONObject(TestApp.get("/files/podcasts.json"))).get("Interviste"));
        // The Interviste episodes replace the Sera Musica ones in the same adapter, and a row from
        // the new list must appear.
        TestApp.idleUntil(() -> row(main, R.id.podcast_list_recycler_view, R.id.podcast_title_textview, "La bibliotecaria") != null, 5000);
        VideoTest.back(main);
        // Back from the episodes lands on the series list, whose title bar reads Podcast.
        assertEquals("Podcast", ((TextView) main.findViewById(R.id.main_textview_title)).getText().toString());
        // Here a category tap follows the series tap before an episode list is shown.
        tap(main, R.id.podcast_category_list_recycler_view, R.id.podcast_category_title_textview, "Mattina Insieme");
        tap(main, R.id.podcast_category_list_recycler_view, R.id.podcast_category_title_textview, "Interviste");
        tap(main, R.id.podcast_list_recycler_view, R.id.podcast_title_textview, "La bibliotecaria");
        View detail = top(main).getView();
        assertEquals("La bibliotecaria: la puntata completa.",
                ((TextView) detail.findViewById(R.id.podcast_details_description_textview)).getText().toString());
        // Tapping the cover starts the episode, and the app must switch to the play tab.
        detail.findViewById(R.id.podcast_details_cover_imageview).performClick();
        idleUntilPlaying("La bibliotecaria");
        assertEquals(MainActivity.playTabId, main.getSelectedTab());
        // Paused and played on (as after a short focus loss), the episode still ends once.
        play(main).playOrPause(false);
        // playOrPause(false) toggles: the first call pauses, which BASS must confirm, and the
        // second resumes.
        TestApp.idleUntil(() -> BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle()) == BASS.BASS_ACTIVE_PAUSED, 5000);
        play(main).playOrPause(false);
        idleUntilPlaying("La bibliotecaria");

        // The seek bar moves the episode near its end; at the end the next one plays.
        View player = play(main).getView();
        assertEquals(View.VISIBLE, player.findViewById(R.id.play_podcast_bottom_layout).getVisibility());
        SeekBar seekBar = player.findViewById(R.id.play_podcast_slider_seek_bar);
        // The seek bar's max is the episode length in seconds: 120 shows as 02:00.
        TestApp.idleUntil(() -> seekBar.getMax() == 120, 10000);
        assertEquals("02:00", ((TextView) player.findViewById(R.id.play_podcast_timer_length)).getText().toString());
        // Setting progress alone does not seek; the listener's onStopTrackingTouch is called as
        // when a finger lifts.
        seekBar.setProgress(117);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        TestApp.idleUntil(() -> seekBar.getProgress() >= 117, 5000);
        // From 117 of 120 seconds the episode reaches its end and the next episode starts.
        idleUntilPlaying("Il maestro di musica");
        // Exactly one end event must be logged, despite the pause and resume earlier.
        assertEquals(1, ShadowLog.getLogsForTag("RadioTelveniaApplication").stream()
                .filter(log -> log.msg.equals("firebaseEvent PODCAST_end")).count());

        // Next after the last episode is the first; back to live plays the default station.
        TestApp.idleUntil(() -> !play(main).seekBusy, 5000);
        // The seek must be over before this press, so the two do not overlap.
        play(main).getView().findViewById(R.id.play_podcast_next_button).performClick();
        // Il maestro di musica is the last episode here, so next wraps to the first.
        idleUntilPlaying("Il fornaio di quartiere");
        play(main).getView().findViewById(R.id.play_podcast_back_to_live_cardview).performClick();
        // Back to live clears playingPodcast, and the audio controls replace the podcast ones.
        TestApp.idleUntil(() -> RadioTelveniaApplication.playingPodcast == null, 5000);
        assertEquals(View.VISIBLE, play(main).getView().findViewById(R.id.play_audio_bottom_layout).getVisibility());
        assertFalse(PlayFragment.isPodcast());
    }

    /** J10: the video podcasts, a podcast's videos; a video link and an episode's video play. */
    @Test
    public void videoPodcastsListVideosAndPlayOne() throws Exception {
        MainActivity main = TestApp.launch("YOUR_RADIO_ID");
        VideoTest.clickDashboard(main, "Video podcast");
        // Podcasts handed to the list are the ones it shows.
        TestApp.idleUntil(() -> row(main, R.id.video_podcast_recycler_view, R.id.podcast_title_textview, "Dietro le quinte") != null, 10000);
        // The shown list is refilled with the Videoclip category in reverse order, which must
        // change the first row's title.
        RecyclerView videoPodcasts = top(main).getView().findViewById(R.id.video_podcast_recycler_view);
        String feed = TestApp.get("/files/videopodcasts.json");
        ArrayList<Podcast> reversed = Podcast.parseCategories(new JSONObject(feed)).get("Videoclip");
        Collections.reverse(reversed);
        ((PodcastAdapter) videoPodcasts.getAdapter()).replaceItems(reversed);
        TestApp.idleUntil(() -> "Il videoclip dell'estate".equals(NewsScheduleTest.text(
                NewsScheduleTest.row(videoPodcasts, 0), R.id.podcast_title_textview)), 5000);
        // A row that showed an untitled video shows the title of the next one.
        ArrayList<NewsItem2> clips = Podcast.parseCategories(new JSONObject(feed)).get("Videoclip").get(0).getVideos();
        // The first clip loses its title, to test a row holder reused for a titled clip.
        clips.get(0).title = "";
        RecyclerView.Adapter clipAdapter = new NewsAdapter2(clips, main);
        // One holder is created and bound to positions 0 and 1 in turn, as a RecyclerView reuses
        // holders, so nothing set for the untitled clip may remain.
        RecyclerView.ViewHolder clip = clipAdapter.createViewHolder(videoPodcasts, 0);
        clipAdapter.bindViewHolder(clip, 0);
        clipAdapter.bindViewHolder(clip, 1);
        assertEquals(View.VISIBLE, clip.itemView.findViewById(R.id.news_item_title_layout).getVisibility());
        tap(main, R.id.video_podcast_recycler_view, R.id.podcast_title_textview, "Dietro le quinte");
        tap(main, R.id.podcast_list_recycler_view, R.id.news_title_textview, "Prove in studio");
        // A video link in a podcast's list must open the video player with this URL.
        assertVideoPlays(main, TestApp.BASE + "/video/clip1?seconds=30&src=www.youtube.com/embed/");
        VideoTest.back(main);
        tap(main, R.id.video_podcast_recycler_view, R.id.podcast_title_textview, "Live in studio");
        top(main).getView().findViewById(R.id.podcast_details_cover_imageview).performClick();
        // A video podcast's cover plays its video directly.
        assertVideoPlays(main, TestApp.BASE + "/video/vp2?seconds=30");
    }

    /** The screen the app opens is the video player, and it plays url. */
    static void assertVideoPlays(MainActivity main, String url) {
        // A one-slot array lets the lambda record the intent it finds.
        Intent[] opened = new Intent[1];
        TestApp.idleUntil(() -> {
            // Drains every started activity and keeps the last one that resolves to
            // PlayVideoActivity; others are skipped.
            for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
                ResolveInfo resolved = main.getPackageManager().resolveActivity(next, 0);
                if (resolved != null && PlayVideoActivity.class.getName().equals(resolved.activityInfo.name)) {
                    opened[0] = next;
                }
            }
            return opened[0] != null;
        }, 5000);
        Intent intent = opened[0];
        // Only create() runs at first, so the media item can be checked before playback starts.
        ActivityController<PlayVideoActivity> video = Robolectric.buildActivity(PlayVideoActivity.class, intent).create();
        Player player = ((PlayerView) video.get().findViewById(R.id.play_video_player_view)).getPlayer();
        assertEquals(url, player.getCurrentMediaItem().localConfiguration.uri.toString());
        AtomicBoolean played = new AtomicBoolean();
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // compareAndSet keeps played true once set, so a later pause cannot reset it.
                played.compareAndSet(false, isPlaying);
            }
        });
        // start and resume let the player begin, and the wait ends once it has reported playing.
        video.start().resume();
        TestApp.idleUntil(played::get, 10000);
    }

    /**
     * Previous and next wrap around the list and count from the episode being played, whatever
     * screen set the list (one that sets no position, or a detail viewed meanwhile).
     */
    @Test
    public void previousAndNextCountFromTheEpisodePlayedAndWrap() throws Exception {
        MainActivity main = TestApp.launch("YOUR_RADIO_ID");
        TreeMap<String, ArrayList<Podcast>> categories =
                Podcast.parseCategories(new JSONObject(TestApp.get("/files/podcasts.json")));
        ArrayList<Podcast> episodes = categories.get("Interviste");
        // The list position is 0 while episode 2 plays, so skipping must count from the playing
        // episode, not from the position.
        PodcastDetailsFragment.podcasts = episodes;
        PodcastDetailsFragment.position = 0;
        RadioTelveniaApplication.playingPodcast = episodes.get(2);
        main.reloadPages();
        TestApp.idleFor(300);

        // Episode 2 is the last one, so next wraps to episode 0, and previous from 0 wraps back to
        // 2.
        skip(main, 1);
        assertEquals(episodes.get(0).title, RadioTelveniaApplication.playingPodcast.title);
        skip(main, -1);
        assertEquals(episodes.get(2).title, RadioTelveniaApplication.playingPodcast.title);

        // Looking at another list's episode changes nothing.
        main.showFragment(PodcastDetailsFragment.newInstance(categories.get("Rubriche"), 1));
        TestApp.idleFor(300);
        // Previous from episode 2 gives episode 1, and the position ends up at 1.
        skip(main, -1);
        assertEquals(episodes.get(1).title, RadioTelveniaApplication.playingPodcast.title);
        assertEquals(1, PodcastDetailsFragment.position.intValue());
    }

    /** What the player's previous (in an episode's first seconds) and next buttons do. */
    private static void skip(MainActivity main, int direction) {
        // Waits for any seek to finish, then keeps the current episode to detect by reference when
        // playingPodcast is replaced.
        TestApp.idleUntil(() -> !play(main).seekBusy, 5000);
        Podcast before = RadioTelveniaApplication.playingPodcast;
        play(main).skipPodcast(direction);
        TestApp.idleUntil(() -> RadioTelveniaApplication.playingPodcast != before, 5000);
    }

    /** A config whose menu has a JSON feed and no podcast station. */
    @Test
    public void aJsonFeedOpensInAConfigWithoutPodcasts() throws Exception {
        MainActivity main = TestApp.launch("menu");
        // podcastStation is set to null by reflection, giving a config whose menu has no podcast
        // station.
        ReflectionHelpers.setField(RadioTelveniaApplication.getRadioResult(), "podcastStation", null);
        NewsScheduleTest.menuScreen(main, "MenuFragment2").findViewById(R.id.menu_jsonfeed1_card_view).performClick();
        NewsScheduleTest.waitList(main, "PodcastCategoryFragment", R.id.podcast_category_list_recycler_view, 2);
    }

    /** A JSON feed that fails to load stops loading; opened again it shows categories and episodes. */
    @Test
    public void failedFeedStopsLoadingAndLoadsNextTime() throws Exception {
        MainActivity main = TestApp.launch("YOUR_RADIO_ID");
        // TestApp is stopped before the feed is opened, so its load fails.
        TestApp.stop();
        VideoTest.clickDashboard(main, "Speciali");
        TestApp.idleFor(300);
        SwipeRefreshLayout swipe = top(main).getView().findViewById(R.id.podcast_category_list_swipe_refresh_layout);
        // The refresh indicator must clear even though loading failed.
        TestApp.idleUntil(() -> !swipe.isRefreshing(), 10000);
        RecyclerView list = top(main).getView().findViewById(R.id.podcast_category_list_recycler_view);
        // No adapter and an empty adapter both count as showing no categories.
        assertTrue(list.getAdapter() == null || list.getAdapter().getItemCount() == 0);

        // With TestApp started again, leaving and reopening the feed must load it.
        TestApp.start();
        VideoTest.back(main);
        VideoTest.clickDashboard(main, "Speciali");
        tap(main, R.id.podcast_category_list_recycler_view, R.id.podcast_category_title_textview, "Storia");
        // Inside a category the title bar keeps the feed's name.
        assertEquals("Speciali", ((TextView) main.findViewById(R.id.main_textview_title)).getText().toString());
        tap(main, R.id.podcast_list_recycler_view, R.id.podcast_title_textview, "La città nel 1900");
        assertTrue(top(main) instanceof PodcastDetailsFragment);
    }
}
