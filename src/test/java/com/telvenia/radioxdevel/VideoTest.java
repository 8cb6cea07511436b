/*
 * Robolectric tests of live video in the play tab. The first two tests launch the app through
 * TestApp and drive the real UI through the helpers clickDashboard and back, which other tests can
 * reuse. The last test runs PlayFragment's private schedule lookup directly on a new fragment by
 * reflection, with schedules built as JSON, and needs no launch. failingStreamShowsTheMessage
 * stops the shared server and starts it again at the end, since later tests need it.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.telvenia.radioxdevel.fragments.MenuWrapperFragment;
import com.telvenia.radioxdevel.fragments.PlanningDetailFragment;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.models.PlanningItem;
import com.telvenia.radioxdevel.utils.UrlBuilder;
import com.telvenia.teleromauno.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/** J8: live video in the play tab, its schedule line and detail, fullscreen, mute; a failing stream. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    /** Clicks the menu tab's dashboard button labelled name. */
    static void clickDashboard(MainActivity main, String name) {
        // The dashboard is the fragment at menu_wrapper_anchor in the menu tab wrapper's child
        // manager; buttons are matched by their visible label, the first match is clicked and a
        // missing label is an AssertionError.
        Fragment dashboard = ((MenuWrapperFragment) main.getFragmentAt(MainActivity.menuTabId))
                .getChildFragmentManager().findFragmentById(R.id.menu_wrapper_anchor);
        ViewGroup buttons = dashboard.getView().findViewById(R.id.dashboard_buttons_layout);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View button = buttons.getChildAt(i);
            if (name.equals(((TextView) button.findViewById(R.id.dashboard_textview)).getText().toString())) {
                button.findViewById(R.id.dashboard_button_image).performClick();
                return;
            }
        }
        throw new AssertionError("no button " + name);
    }

    static void back(MainActivity main) {
        // Calls the activity's onKeyDown directly, then gives 300 ms of looper time for the back
        // handling to finish.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestApp.idleFor(300);
    }

    /** J8 from the dashboard's video channel. */
    @Test
    public void videoStationPlaysWithScheduleFullscreenAndMute() throws Exception {
        MainActivity main = TestApp.launch("YOUR_RADIO_ID");
        clickDashboard(main, "Tele Uno");
        PlayFragment play = (PlayFragment) main.getFragmentAt(MainActivity.playTabId);
        TestApp.idleUntil(play::isVideoPlaying, 20000);
        assertEquals(MainActivity.playTabId, main.getSelectedTab());
        View root = play.getView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.play_video_layout).getVisibility());
        PlayerView inline = root.findViewById(R.id.player_view);
        Player player = inline.getPlayer();
        // The player must be playing the first video channel of the loaded config, with its URL
        // built the way the app builds it.
        assertEquals(UrlBuilder.buildStreamUrl(RadioTelveniaApplication.getRadioResult().getVideoChannels().get(0)),
                player.getCurrentMediaItem().localConfiguration.uri.toString());

        // The schedule line names the show on now; a tap opens its detail.
        TestApp.idleUntil(() -> root.findViewById(R.id.play_video_title_layout).getVisibility() == View.VISIBLE, 10000);
        String show = ((TextView) root.findViewById(R.id.play_video_title)).getText().toString();
        assertFalse(show.isEmpty());
        root.findViewById(R.id.play_video_title_layout).performClick();
        TestApp.idleFor(300);
        // The detail fragment must replace whatever was at main_anchor_point and show the same
        // title as the schedule line.
        Fragment detail = main.getSupportFragmentManager().findFragmentById(R.id.main_anchor_point);
        assertTrue(detail instanceof PlanningDetailFragment);
        assertEquals(show, ((TextView) detail.getView().findViewById(R.id.planning_detail_title_textview)).getText().toString());
        back(main);

        // Fullscreen by the button, back leaves it; then by turning the device.
        root.findViewById(R.id.play_video_fullscreen_button).performClick();
        TestApp.idleFor(300);
        PlayerView full = main.findViewById(R.id.player_view_fullscreen);
        assertTrue(main.getMediaHelper().isFullScreen());
        // Fullscreen moves the same Player instance to the fullscreen view and back, rather than
        // creating a new one.
        assertSame(player, full.getPlayer());
        back(main);
        assertFalse(main.getMediaHelper().isFullScreen());
        assertSame(player, inline.getPlayer());
        // Reporting a 90-degree orientation must also enter fullscreen, which back then leaves.
        play.onOrientationChanged(90);
        TestApp.idleFor(300);
        assertTrue(main.getMediaHelper().isFullScreen());
        back(main);

        // Mute, and the volume back.
        int volume = MainActivity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        root.findViewById(R.id.play_video_volume_button).performClick();
        // Exactly one of the volumes before and after the first press is zero, so the button mutes
        // from a nonzero volume or restores one from zero.
        assertTrue((volume == 0) != (MainActivity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0));
        root.findViewById(R.id.play_video_volume_button).performClick();
        assertEquals(volume, MainActivity.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(play.isVideoPlaying());
    }

    /** A video stream that cannot be reached shows the app's message. */
    @Test
    public void failingStreamShowsTheMessage() throws Exception {
        MainActivity main = TestApp.launch("YOUR_RADIO_ID");
        // Stopping the server after launch leaves the config loaded but the stream unreachable.
        TestApp.stop();
        clickDashboard(main, "Tele Uno");
        // The expected text is the two string resources joined by one space.
        String message = main.getString(R.string.cant_play_error_msg) + " "
                + main.getString(R.string.splash_dialog_check_connection_msg);
        TestApp.idleUntil(() -> main.findViewById(R.id.snackbar_text) != null
                && message.equals(((TextView) main.findViewById(R.id.snackbar_text)).getText().toString()), 20000);
        assertFalse(((PlayFragment) main.getFragmentAt(MainActivity.playTabId)).isVideoPlaying());
        TestApp.start();
    }

    /** The show on now is the one whose hours contain this minute, both ends included. */
    @Test
    public void currentShowIsTheOneWhoseHoursContainNow() throws Exception {
        // The minute must not change while the shows are looked up.
        if (Calendar.getInstance().get(Calendar.SECOND) >= 58) {
            // From second 58 or 59, a 2.5-second sleep lands early in the next minute, so the
            // lookups below all see the same minute.
            Thread.sleep(2500);
        }
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // From minute 3 to 23:55, minute - 2 stays after midnight and minute + 2 stays before
        // 23:59; at 10:30 (minute 630) the shows are 00:00-10:28, 10:30-10:31 and 10:32-23:59.
        assumeTrue(minute >= 3 && minute <= 23 * 60 + 55);
        // The day key the lookup compares against; the other-day case below uses "tue" only when
        // today is "mon", so the key always differs.
        String day = PlayFragment.getCurrentDayKey();
        assertEquals("Adesso", currentShow(day, item("Prima", "00:00", hhmm(minute - 2)) + ","
                + item("Adesso", hhmm(minute), hhmm(minute + 1)) + "," + item("Dopo", hhmm(minute + 2), "23:59")).title);
        // The end minute still counts, and the first show that matches wins.
        assertEquals("Prima", currentShow(day, item("Prima", "00:00", hhmm(minute)) + ","
                + item("Adesso", hhmm(minute), "23:59")).title);
        // Another day's shows, or none on now, give no show.
        assertNull(currentShow(day.equals("mon") ? "tue" : "mon", item("X", "00:00", "23:59")));
        assertNull(currentShow(day, item("X", hhmm(minute + 2), "23:59")));
    }

    private static String item(String title, String start, String end) {
        return "{\"Title\": \"" + title + "\", \"StartTime\": \"" + start + "\", \"EndTime\": \"" + end + "\"}";
    }

    private static String hhmm(int minute) {
        // Minutes since midnight as zero-padded hours and minutes: 630 gives "10:30".
        return String.format("%02d:%02d", minute / 60, minute % 60);
    }

    /**
     * Builds one day's Groups JSON, parses it with parseByDay into the new fragment's private
     * scheduleByDay map, then invokes the private findCurrentSchedule, whose result may be null.
     */
    private static PlanningItem currentShow(String day, String items) throws Exception {
        String json = "{\"Groups\": [{\"Name\": \"" + day + "\", \"Items\": [" + items + "]}]}";
        PlayFragment play = new PlayFragment();
        Field byDay = PlayFragment.class.getDeclaredField("scheduleByDay");
        byDay.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, ArrayList<PlanningItem>> map = (Map<String, ArrayList<PlanningItem>>) byDay.get(play);
        // The fragment's map must already exist after construction; the parsed days are added to
        // it.
        map.putAll(PlanningItem.parseByDay(new JSONObject(json)));
        Method find = PlayFragment.class.getDeclaredMethod("findCurrentSchedule");
        find.setAccessible(true);
        return (PlanningItem) find.invoke(play);
    }
}
