/*
 * Checks the menu tab in each layout a config can give it: the dashboard with the show on air, the
 * flexbox dashboard, the card menu and a config whose only section opens at once, plus the last
 * songs list and its rebuilt view. Screens are found through NewsScheduleTest's helpers on the
 * menu page's child fragment manager. A section either replaces the top of that page's own back
 * stack or switches the pager to another tab, and shown reports both cases as one string that the
 * waits compare.
 */
package com.telvenia.radioxdevel;

import static com.telvenia.radioxdevel.NewsScheduleTest.clickButton;
import static com.telvenia.radioxdevel.NewsScheduleTest.menuScreen;
import static com.telvenia.radioxdevel.NewsScheduleTest.row;
import static com.telvenia.radioxdevel.NewsScheduleTest.text;
import static com.telvenia.radioxdevel.NewsScheduleTest.top;
import static com.telvenia.radioxdevel.NewsScheduleTest.waitList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.telvenia.radioxdevel.fragments.DashboardFragment;
import com.telvenia.radioxdevel.fragments.PlanningFragment;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.teleromauno.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

/** J13 the menu tab in each layout the config can give, J14 the last songs. */
@RunWith(RobolectricTestRunner.class)
public class MenuTabTest {

    /** The menu tab's screen, or the tab a button switched to. */
    static String shown(MainActivity main, int tab) {
        // If a button moved the pager, this gives "tab " plus the selected index; otherwise the
        // top screen's simple class name without "Fragment", so NewsCategoryFragment reads
        // NewsCategory.
        return main.getSelectedTab() != tab ? "tab " + main.getSelectedTab()
                : top(main).getClass().getSimpleName().replace("Fragment", "");
    }

    /** Clicks each labelled button of the menu, checks what it opens and goes back. */
    static void opensSections(MainActivity main, int layoutId, int labelId, int clickId, String... labelsAndScreens) {
        // The starting tab and the root screen's class name are kept: the name is also the back
        // stack entry that popBackStackImmediate with flag 0 pops down to, keeping that entry.
        int tab = main.getSelectedTab();
        String root = top(main).getClass().getSimpleName();
        for (int k = 0; k < labelsAndScreens.length; k += 2) {
            String screen = labelsAndScreens[k + 1];
            // Found again each round rather than kept, since a different screen was on top in
            // between.
            ViewGroup layout = top(main).getView().findViewById(layoutId);
            for (int i = 0; i < layout.getChildCount(); i++) {
                if (labelsAndScreens[k].equals(text(layout.getChildAt(i), labelId))) {
                    layout.getChildAt(i).findViewById(clickId).performClick();
                }
            }
            TestApp.idleUntil(() -> shown(main, tab).equals(screen), 5000);
            main.getFragmentAt(MainActivity.menuTabId).getChildFragmentManager().popBackStackImmediate(root, 0);
            // A tab button leaves the menu tab, so the starting tab is selected again before
            // waiting for the root to show.
            main.setSelectedTab(tab);
            TestApp.idleUntil(() -> shown(main, tab).equals(root.replace("Fragment", "")), 5000);
        }
    }

    /** Makes the tab page's view again, as the pager does when it brings a page back; its back steps stay. */
    static void remakeView(MainActivity main, int tab) {
        Fragment page = main.getFragmentAt(tab);
        int steps = page.getChildFragmentManager().getBackStackEntryCount();
        // Detach and attach keep the fragment but destroy and rebuild its view; commitNow runs
        // each at once. The child back stack count must come through unchanged.
        main.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        TestApp.idleFor(300);
        assertEquals(steps, page.getChildFragmentManager().getBackStackEntryCount());
    }

    /** The show on air now, Rome time; at a boundary the one listed first. */
    static String showOnAir() {
        // Mirrors the end times and shows expected in the served schedule, in Rome time. Times as
        // "HH:mm" compare in clock order, so at 07:30 the loop passes 06:00 and stops at 10:00,
        // giving Mattina Insieme; at exactly 10:00 it also stops there, as the first listed.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.ITALY);
        format.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
        String now = format.format(new Date());
        String[] ends = {"06:00", "10:00", "14:00", "18:00", "21:00", "23:59"};
        String[] shows = {"Notte Telvenia", "Mattina Insieme", "Mezzogiorno in città", "Pomeriggio", "Sera Musica", "Notturno"};
        int i = 0;
        while (now.compareTo(ends[i]) > 0) {
            i++;
        }
        return shows[i];
    }

    @Test
    public void dashboardShowsTheShowOnAirAndOpensEverySection() throws Exception {
        MainActivity main = TestApp.launch("YOUR_RADIO_ID");
        String show = showOnAir();
        // Pomeriggio has no picture of its own: the dashboard then keeps its plain line.
        String line = show.equals("Pomeriggio") ? "On air now" : "On air now: " + show.toUpperCase();
        View dashboard = menuScreen(main, "DashboardFragment");
        // The wait also ends if the show changed meanwhile, so a slot boundary during the test
        // doesn't fail it; the title check below allows either show for the same reason.
        TestApp.idleUntil(() -> text(dashboard, R.id.dashboard_onair_textview).equals(line) || !show.equals(showOnAir()), 10000);
        // The top tap needs the schedule by day loaded to find the current show.
        TestApp.idleUntil(() -> !PlanningFragment.itemsByDay.isEmpty(), 5000);
        dashboard.findViewById(R.id.dashboard_top_layout).performClick();
        String title = text(menuScreen(main, "PlanningDetailFragment"), R.id.planning_detail_title_textview);
        assertTrue(title, title.equals(show) || title.equals(showOnAir()));
        main.getFragmentAt(MainActivity.menuTabId).getChildFragmentManager().popBackStackImmediate();

        // Pairs of button label and expected screen: Ultimi brani stays on the menu tab as Menu,
        // while Classifiche switches to the chart tab.
        opensSections(main, R.id.dashboard_buttons_layout, R.id.dashboard_textview, R.id.dashboard_button_image,
                "Notizie", "NewsCategory", "event", "NewsList",
                "Podcast", "Podcast", "Video podcast", "VideoPodcast",
                "Ultimi brani", "Menu", "Chi siamo", "Html",
                "Classifiche", "tab " + MainActivity.chartTabId, "Palinsesto", "Planning",
                "Speciali", "PodcastCategory", "Frequenze", "Frequencies");

        // A schedule without today has no show on air: a tap on the top opens nothing.
        DashboardFragment fragment = (DashboardFragment) top(main);
        PlanningFragment.itemsByDay.remove(PlayFragment.getCurrentDayKey());
        fragment.getView().findViewById(R.id.dashboard_top_layout).performClick();
        TestApp.idleFor(300);
        assertSame(fragment, top(main));
        // Once a section replaces the dashboard, its refresh loop ends at its next tick.
        TestApp.idleUntil(() -> ((ReentrantLock) fragment.refreshLock).isLocked(), 10000);
        clickButton(main, "Palinsesto");
        TestApp.idleUntil(() -> !((ReentrantLock) fragment.refreshLock).isLocked(), 20000);
    }

    @Test
    public void flexboxDashboardOpensEverySection() throws Exception {
        MainActivity main = TestApp.launch("dashboard2");
        menuScreen(main, "DashboardFragment2");
        opensSections(main, R.id.dashboard_kisskiss_flexbox_layout, R.id.button_textview, R.id.dashboard_kisskiss_button_layout,
                "NOTIZIE", "NewsCategory", "PODCAST", "Podcast",
                "PALINSESTO", "Planning", "CHI SIAMO", "Html",
                "CLASSIFICHE", "tab " + MainActivity.chartTabId, "FREQUENZE", "Frequencies");
    }

    @Test
    public void cardMenuOpensEverySection() throws Exception {
        MainActivity main = TestApp.launch("menu");
        // cards and screens line up by index; both JSON feed cards open PodcastCategory.
        int[] cards = {R.id.menu_last_songs_card_view, R.id.menu_planning_card_view, R.id.menu_news_card_view,
                R.id.menu_podcast_card_view, R.id.menu_video_podcast_card_view, R.id.menu_jsonfeed1_card_view,
                R.id.menu_jsonfeed2_card_view};
        String[] screens = {"Menu", "Planning", "NewsCategory", "Podcast", "VideoPodcast", "PodcastCategory",
                "PodcastCategory"};
        for (int i = 0; i < cards.length; i++) {
            String screen = screens[i];
            menuScreen(main, "MenuFragment2").findViewById(cards[i]).performClick();
            TestApp.idleUntil(() -> shown(main, MainActivity.menuTabId).equals(screen), 5000);
            main.getFragmentAt(MainActivity.menuTabId).getChildFragmentManager().popBackStackImmediate("MenuFragment2", 0);
        }
    }

    @Test
    public void theOnlySectionOfTheConfigOpensAtOnce() throws Exception {
        MainActivity main = TestApp.launch("schedule");
        // With one section the pager has three pages and the menu tab opens the schedule at once,
        // waiting for at least six shows.
        assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getAdapter().getCount());
        waitList(main, "PlanningFragment", R.id.planning_list_recycler_view, 6);
    }

    @Test
    public void lastSongsAndASongsDetail() throws Exception {
        MainActivity main = TestApp.launch("YOUR_RADIO_ID");
        clickButton(main, "Ultimi brani");
        waitList(main, "MenuFragment", R.id.last_songs_recycler_view, 5);
        // After the view is rebuilt, the last songs list comes back with its rows and the back
        // button stays, as the back stack was kept.
        remakeView(main, MainActivity.menuTabId);
        RecyclerView songs = waitList(main, "MenuFragment", R.id.last_songs_recycler_view, 5);
        assertEquals(View.VISIBLE, main.findViewById(R.id.back_imagebutton).getVisibility());
        assertEquals("Aurora Lane", text(row(songs, 0), R.id.record_item_subtitle_textview));
        row(songs, 4).performClick();
        assertEquals("Silver Pines", text(ChartsMediaTest.songDetail(main, "Winter Coat"), R.id.record_detail_artist_textview));
    }
}
