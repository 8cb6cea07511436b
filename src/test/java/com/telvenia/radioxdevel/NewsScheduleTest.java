/*
 * Checks the news screens (categories, a category's list, the news pager with sharing, the event
 * list, links and videos, five-minute keeping and failed loads) and the week schedule with its
 * show detail, all opened from the menu tab. It also holds helpers MenuTabTest uses: top, screen
 * and waitList find and wait for the screen on the menu page's anchor, row scrolls a RecyclerView
 * to a row, and requests records the URLs that reach a chosen stage of Volley's request queue.
 * Requests are counted by file name, so a test can tell a fresh fetch from kept data.
 */
package com.telvenia.radioxdevel;

import static com.android.volley.RequestQueue.RequestEvent.REQUEST_FINISHED;
import static com.android.volley.RequestQueue.RequestEvent.REQUEST_QUEUED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radioxdevel.adapters.NewsAdapter;
import com.telvenia.radioxdevel.adapters.NewsCategoryAdapter;
import com.telvenia.radioxdevel.adapters.PlanningAdapter;
import com.telvenia.radioxdevel.models.NewsItem;
import com.telvenia.radioxdevel.models.PlanningItem;
import com.telvenia.teleromauno.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** J11 news and J12 schedule, opened from the menu tab. */
@RunWith(RobolectricTestRunner.class)
public class NewsScheduleTest {

    static Fragment top(MainActivity main) {
        // The menu page keeps its screens in its own child fragment manager, so the top one is
        // looked up there, not in the activity's manager; null when the anchor holds none.
        return main.getFragmentAt(MainActivity.menuTabId).getChildFragmentManager().findFragmentById(R.id.menu_wrapper_anchor);
    }

    /** Clicks the dashboard button whose label is name. */
    static void clickButton(MainActivity main, String name) {
        // Every child labelled name is clicked; with no match nothing is.
        ViewGroup buttons = top(main).getView().findViewById(R.id.dashboard_buttons_layout);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (name.equals(text(buttons.getChildAt(i), R.id.dashboard_textview))) {
                buttons.getChildAt(i).findViewById(R.id.dashboard_button_image).performClick();
            }
        }
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Shows the tab; waits for the screen named name on top of its anchor, with rows in list. */
    static Fragment screen(MainActivity main, int tab, int anchor, String name, int list, int rows) {
        main.setSelectedTab(tab);
        // Polls until the tab is selected, a fragment of that simple class name is on the anchor
        // and, unless list is 0, its list's adapter has at least rows items; list 0 skips the row
        // check.
        TestApp.idleUntil(() -> {
            Fragment top = main.getFragmentAt(tab).getChildFragmentManager().findFragmentById(anchor);
            RecyclerView items = top == null || top.getView() == null ? null : top.getView().findViewById(list);
            return main.getSelectedTab() == tab && top != null && top.getClass().getSimpleName().equals(name) && (list == 0
                    || items != null && items.getAdapter() != null && items.getAdapter().getItemCount() >= rows);
        }, 10000);
        // The fragment is looked up once more so the caller gets the one there after the wait.
        return main.getFragmentAt(tab).getChildFragmentManager().findFragmentById(anchor);
    }

    static View menuScreen(MainActivity main, String name) {
        return screen(main, MainActivity.menuTabId, R.id.menu_wrapper_anchor, name, 0, 0).getView();
    }

    static RecyclerView waitList(MainActivity main, String name, int list, int rows) {
        return screen(main, MainActivity.menuTabId, R.id.menu_wrapper_anchor, name, list, rows).getView().findViewById(list);
    }

    /** The row at position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        // RecyclerView only has holders for rows it laid out, so it scrolls first and idles until
        // the holder exists.
        list.scrollToPosition(position);
        TestApp.idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The URLs of the requests that reach the stage event from now on. */
    static List<String> requests(int event) {
        // A synchronized list, as the queue may report events from more than one thread; the
        // listener stays on the queue for the rest of the test, so each call starts a new record
        // from now on.
        List<String> urls = Collections.synchronizedList(new ArrayList<>());
        RadioTelveniaApplication.getRequestQueue().addRequestEventListener((request, stage) -> {
            if (stage == event) {
                urls.add(request.getUrl());
            }
        });
        return urls;
    }

    static long count(List<String> urls, String file) {
        // Copies the list before streaming so an event added meanwhile doesn't disturb the count;
        // counts URLs ending in file.
        return new ArrayList<>(urls).stream().filter(url -> url.endsWith(file)).count();
    }

    /** The server's image has replaced the placeholder. */
    static boolean loaded(View row, int image) {
        // The drawable is checked by simple class name rather than by type.
        return ((ImageView) row.findViewById(image)).getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
    }

    static void back(MainActivity main) {
        main.findViewById(R.id.back_imagebutton).performClick();
    }

    static Intent nextStarted(MainActivity main) {
        // Peeks so nothing is used up while waiting, then takes the activity.
        TestApp.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 5000);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void newsCategoriesListPagerShareAndEvents() throws Exception {
        MainActivity main = TestApp.launch("YOUR_RADIO_ID");
        // Recording starts before the first click, so both the first load and the refresh are
        // counted.
        List<String> urls = requests(REQUEST_QUEUED);
        clickButton(main, "Notizie");
        RecyclerView categories = waitList(main, "NewsCategoryFragment", R.id.news_category_list_recycler_view, 2);
        TestApp.idleUntil(() -> loaded(row(categories, 1), R.id.news_category_thumbnail_imageview), 10000);

        // The pull on the list, as the user's swipe ends, loads the news again.
        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(top(main).getView())).onRefresh();
        // Two queued: the first load and the refresh.
        assertEquals(2, count(urls, "/files/news.json"));

        row(categories, 1).performClick();
        RecyclerView items = waitList(main, "NewsListFragment", R.id.news_list_recycler_view, 3);
        Fragment sport = top(main);
        assertEquals("Sport", text(top(main).getView(), R.id.news_list_category_title_textview));
        assertEquals(View.GONE, row(items, 2).findViewById(R.id.news_pub_date_textview).getVisibility());

        // The item without a date opens the pager of the category's news at its page.
        row(items, 2).performClick();
        // ViewPager holds only the current page and one on each side as children: at page 2 of 3
        // that is pages 1 and 2, hence a child count of 2.
        TestApp.idleUntil(() -> main.findViewById(R.id.news_details_pager) != null
                && ((ViewPager) main.findViewById(R.id.news_details_pager)).getChildCount() == 2, 5000);
        ViewPager pager = main.findViewById(R.id.news_details_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        View page = null;
        // Children need not be in page order, so the page is found by its title.
        for (int i = 0; i < 2; i++) {
            if (text(pager.getChildAt(i), R.id.news_details_title_textview).equals("Calendario del torneo")) {
                page = pager.getChildAt(i);
            }
        }
        assertEquals(View.GONE, page.findViewById(R.id.news_details_date_textview).getVisibility());
        while (shadowOf(main).getNextStartedActivity() != null) ;
        page.findViewById(R.id.news_details_share_imageview).performClick();
        // The share is a chooser; the send intent it wraps is its EXTRA_INTENT.
        Intent send = nextStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(TestApp.BASE + "/files/page.html?news6"));

        // The "event" source shows its one category's list in the event style. Back on the
        // categories, they load again; the list opens once they are in, as they refill the map
        // that the next list reads.
        List<String> done = requests(REQUEST_FINISHED);
        // Three presses: out of the pager, the list and the categories, back to the dashboard.
        back(main);
        back(main);
        back(main);
        TestApp.idleUntil(() -> count(done, "/files/news.json") == 1, 10000);
        clickButton(main, "event");
        // A new NewsListFragment replacing the Sport one shows the event list has opened.
        TestApp.idleUntil(() -> top(main) != sport && top(main).getClass() == sport.getClass(), 10000);
        RecyclerView events = waitList(main, "NewsListFragment", R.id.news_list_recycler_view, 2);
        assertEquals("Sabato 14 giugno, ore 21", text(row(events, 0), R.id.news_pub_date_textview));
        assertEquals("Musica", text(row(events, 0), R.id.news_category_textview));

        // New events handed to the list are the ones shown; a row that showed an event without date
        // or category shows both for the next event that has them.
        ((NewsAdapter) events.getAdapter()).replaceItems(NewsItem.parseList(new JSONObject("{\"Groups\":[{\"Name\":\"Eventi\",\"Items\":[{\"Title\":\"Prova aperta\"},"
                + "{\"Title\":\"Festa\",\"EventDate\":\"Oggi\",\"Category\":{\"content\":\"Teatro\",\"rel\":\"tag\"}}]}]}")));
        assertEquals("Prova aperta", text(row(events, 0), R.id.news_title_textview));
        RecyclerView.ViewHolder holder = events.findViewHolderForAdapterPosition(0);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.news_category_textview).getVisibility());
        // Binding the same holder to position 1 does what recycling would, reusing the views the
        // first item set to GONE.
        events.getAdapter().bindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.news_pub_date_textview).getVisibility());
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.news_category_textview).getVisibility());

        // The play screen's ticker opens the station's news, which fail to load: the events are
        // not shown as its news.
        back(main);
        // With the server stopped; finally starts it again so later tests have one.
        TestApp.stop();
        try {
            List<String> failed = requests(REQUEST_FINISHED);
            main.getFragmentAt(MainActivity.playTabId).getView().findViewById(R.id.play_audio_news_scroll_layout).performClick();
            // Rows 0 only waits for the screen; the next wait then makes sure the failing fetch
            // has finished before the list is checked to be empty.
            RecyclerView news = waitList(main, "NewsCategoryFragment", R.id.news_category_list_recycler_view, 0);
            TestApp.idleUntil(() -> count(failed, "/files/news.json") == 1, 10000);
            assertEquals(0, news.getAdapter().getItemCount());
        } finally {
            TestApp.start();
        }
    }

    @Test
    public void newsKeptFiveMinutesLinksAndVideosAndAFailedLoad() throws Exception {
        MainActivity main = TestApp.launch("menu");
        List<String> urls = requests(REQUEST_QUEUED);
        ShadowSystemClock.advanceBy(Duration.ofHours(1)); // past any fetch an earlier test made
        // Opening the news twice within five minutes queues one fetch: the second visit uses the
        // kept news.
        menuScreen(main, "MenuFragment2").findViewById(R.id.menu_news_card_view).performClick();
        waitList(main, "NewsCategoryFragment", R.id.news_category_list_recycler_view, 2);
        back(main);
        top(main).getView().findViewById(R.id.menu_news_card_view).performClick();
        RecyclerView categories = waitList(main, "NewsCategoryFragment", R.id.news_category_list_recycler_view, 2);
        assertEquals(1, count(urls, "/files/news.json"));

        // Without the pager, a news item opens its video or its link.
        row(categories, 0).performClick();
        RecyclerView items = waitList(main, "NewsListFragment", R.id.news_list_recycler_view, 3);
        while (shadowOf(main).getNextStartedActivity() != null) ;
        row(items, 2).performClick();
        // Row 2 carries a video and opens it with ACTION_VIEW; row 0 opens its link.
        Intent video = nextStarted(main);
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(TestApp.BASE + "/video/news3?seconds=30&src=www.youtube.com/embed/", video.getDataString());
        row(items, 0).performClick();
        assertEquals(TestApp.BASE + "/files/page.html?news1", nextStarted(main).getDataString());

        // A video link in another form than www's embed one gives the video's cover, or the image.
        ArrayList<NewsItem> videos = NewsItem.parseList(new JSONObject("{\"Groups\":[{\"Name\":\"V\",\"Items\":[{\"Title\":\"a\","
                + "\"VideoUrl\":\"https://youtube.com/embed/abc?rel=0\"},{\"Title\":\"b\",\"VideoUrl\":\"https://youtu.be/abc\",\"ImageUrl\":\"b.png\"}]}]}"));
        // From an embed link the id after embed/ gives the hqdefault cover, abc here; the short
        // link gives no cover, so the item's ImageUrl is used.
        assertEquals("https://i.ytimg.com/vi/abc/hqdefault.jpg", NewsCategoryAdapter.getCoverUrl(videos.get(0)));
        assertEquals("b.png", NewsCategoryAdapter.getCoverUrl(videos.get(1)));

        // Past five minutes the news loads again; when that fails, the kept news stays on screen.
        back(main);
        back(main);
        TestApp.stop();
        // done is recorded after the stop, so only the failing fetch is counted.
        List<String> done = requests(REQUEST_FINISHED);
        try {
            // Six minutes passes the five-minute keep, so this visit fetches again.
            ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
            top(main).getView().findViewById(R.id.menu_news_card_view).performClick();
            categories = waitList(main, "NewsCategoryFragment", R.id.news_category_list_recycler_view, 2);
            TestApp.idleUntil(() -> count(done, "/files/news.json") == 1, 10000);
            // The spinner stops and the two kept categories stay.
            assertFalse(((SwipeRefreshLayout) top(main).getView()).isRefreshing());
            assertEquals(2, categories.getAdapter().getItemCount());
        } finally {
            TestApp.start();
        }
    }

    @Test
    public void scheduleWeekTabsTodaySelectedAndShowDetail() throws Exception {
        MainActivity main = TestApp.launch("YOUR_RADIO_ID");
        clickButton(main, "Palinsesto");
        RecyclerView shows = waitList(main, "PlanningFragment", R.id.planning_list_recycler_view, 6);
        // Calendar numbers Sunday 1 to Saturday 7; adding 5 mod 7 gives a Monday-first index:
        // Monday 2 gives 0, Sunday 1 gives 6.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        TabLayout tabs = top(main).getView().findViewById(R.id.planning_tab_layout);
        assertEquals(7, tabs.getTabCount());
        assertEquals("Monday", text(tabs.getTabAt(0).getCustomView(), R.id.tab_view_textview));
        TestApp.idleUntil(() -> tabs.getSelectedTabPosition() == today, 5000);
        assertEquals("00:00", text(row(shows, 0), R.id.planning_item_hour_start_textview));
        assertEquals("Notte Telvenia", text(row(shows, 0), R.id.planning_title_textview));
        TestApp.idleUntil(() -> loaded(row(shows, 3), R.id.planning_thumbnail_imageview), 10000);

        // The user leaves the app and comes back.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        Method postResume = Activity.class.getDeclaredMethod("onPostResume");
        postResume.setAccessible(true);
        postResume.invoke(main);
        TestApp.idleUntil(() -> tabs.getSelectedTabPosition() == today, 5000);
        assertEquals(7, tabs.getTabCount());

        // A list handed to the adapter is the one it shows.
        String day = PlanningItem.DAYS.get(today);
        // The first two of today's shows, parsed from the served planning file and picked by
        // PlanningItem.DAYS at today's index.
        ArrayList<PlanningItem> two = new ArrayList<>(PlanningItem.parseByDay(new JSONObject(TestApp.get("/files/planning.json"))).get(day).subList(0, 2));
        ((PlanningAdapter) shows.getAdapter()).updateItems(two, day);
        TestApp.idleUntil(() -> shows.getAdapter().getItemCount() == 2, 5000);

        // Row 1 of the new list opens its detail, with title and start time.
        row(shows, 1).performClick();
        View detail = menuScreen(main, "PlanningDetailFragment");
        assertEquals("Mattina Insieme", text(detail, R.id.planning_detail_title_textview));
        assertTrue(text(detail, R.id.planning_detail_time_textview).contains("06:00"));
    }
}
