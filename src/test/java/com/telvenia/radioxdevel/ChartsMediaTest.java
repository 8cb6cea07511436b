/*
 * Drives the charts and media tabs of a launched MainActivity under Robolectric, using
 * NewsScheduleTest's screen, row and text helpers to reach each screen and read its rows. charts
 * and chart open the chart list and a single chart. songDetail waits for the record detail that
 * replaces the pager. The charts test watches the queued requests for charts.json to show that a
 * return to the list reuses loaded charts until the clock has moved more than five minutes. The
 * social test taps buttons by label, then plays the camera app's part by writing a JPEG to the
 * address named in the capture intent.
 */
package com.telvenia.radioxdevel;

import static com.android.volley.RequestQueue.RequestEvent.REQUEST_QUEUED;
import static com.telvenia.radioxdevel.NewsScheduleTest.back;
import static com.telvenia.radioxdevel.NewsScheduleTest.count;
import static com.telvenia.radioxdevel.NewsScheduleTest.loaded;
import static com.telvenia.radioxdevel.NewsScheduleTest.nextStarted;
import static com.telvenia.radioxdevel.NewsScheduleTest.requests;
import static com.telvenia.radioxdevel.NewsScheduleTest.row;
import static com.telvenia.radioxdevel.NewsScheduleTest.screen;
import static com.telvenia.radioxdevel.NewsScheduleTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.teleromauno.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

/** J15 the charts tab, J16 the media tab. */
@RunWith(RobolectricTestRunner.class)
public class ChartsMediaTest {

    /** The song detail over the pager, once it shows title. */
    static View songDetail(MainActivity main, String title) {
        // Ready only when the pager is hidden and the fragment at main_anchor_point has a view
        // showing the wanted title; the getView() check comes before text() so a fragment whose
        // view is not made yet is never read.
        TestApp.idleUntil(() -> {
            Fragment detail = main.getSupportFragmentManager().findFragmentById(R.id.main_anchor_point);
            return main.findViewById(R.id.pager).getVisibility() == View.GONE && detail != null
                    && detail.getView() != null && text(detail.getView(), R.id.record_detail_title_textview).equals(title);
        }, 5000);
        // The same lookup as in the wait, which cannot be null here because the wait only ends
        // once this fragment has a view.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_anchor_point).getView();
    }

    static RecyclerView charts(MainActivity main) {
        return screen(main, MainActivity.chartTabId, R.id.chart_wrapper_anchor, "PodcastCategoryFragment2",
                R.id.podcast_category_list_recycler_view, 2).getView().findViewById(R.id.podcast_category_list_recycler_view);
    }

    static Fragment chart(MainActivity main) {
        return screen(main, MainActivity.chartTabId, R.id.chart_wrapper_anchor, "ChartFragment", R.id.chart_recycler_view, 1);
    }

    @Test
    public void chartsOneChartsEntriesAnEntrysDetailAndChartsKeptFiveMinutes() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        MainActivity main = TestApp.launch("YOUR_RADIO_ID");
        // The list is taken before the first visit to the tab, so the counts below cover every
        // request queued from here on.
        List<String> urls = requests(REQUEST_QUEUED);
        RecyclerView charts = charts(main);
        assertEquals("Italia", text(row(charts, 1), R.id.record_item_title_textview));
        // The first row's image must finish loading before that row is clicked to open its chart.
        TestApp.idleUntil(() -> loaded(row(charts, 0), R.id.record_item_imageview), 10000);

        row(charts, 0).performClick();
        View top5 = chart(main).getView();
        assertEquals("Top 5", text(top5, R.id.chart_title_textview));
        assertEquals(View.VISIBLE, main.findViewById(R.id.back_imagebutton).getVisibility());
        RecyclerView entries = top5.findViewById(R.id.chart_recycler_view);
        // The Top 5 chart has five entries: row 1 opens a detail and row 4 has none.
        assertEquals(5, entries.getAdapter().getItemCount());
        row(entries, 1).performClick();
        assertEquals("The Quiet Harbour", text(songDetail(main, "Paper Boats"), R.id.record_detail_artist_textview));
        back(main);
        // An entry without a detail opens nothing.
        row(entries, 4).performClick();
        // The pager is still visible, so no detail fragment took its place.
        assertEquals(View.VISIBLE, main.findViewById(R.id.pager).getVisibility());

        // Back on the list the charts are kept; past five minutes they load again.
        back(main);
        charts(main);
        // Nothing has asked for charts.json since urls was taken, this return to the list
        // included.
        assertEquals(0, count(urls, "/files/charts.json"));
        row(charts(main), 1).performClick();
        chart(main);
        // Six minutes pass while a chart is open, putting the loaded list past its five-minute
        // age, so the next visit queues exactly one new request.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        back(main);
        charts(main);
        assertEquals(1, count(urls, "/files/charts.json"));
    }

    @Test
    public void mediaList() throws Exception {
        MainActivity main = TestApp.launch("YOUR_RADIO_ID");
        RecyclerView items = screen(main, MainActivity.mediaTabId, R.id.media_wrapper_anchor, "MediaListFragment",
                R.id.media_list_recycler_view, 3).getView().findViewById(R.id.media_list_recycler_view);
        assertEquals("Il saluto dello staff", text(row(items, 2), R.id.news_title_textview));
    }

    /** Clicks the social screen's button labelled label. */
    static void tap(Fragment social, String label) {
        // Every child whose button_textview equals label is clicked: a repeated label clicks each
        // match, and a label that is absent clicks nothing.
        ViewGroup buttons = social.getView().findViewById(R.id.dashboard_kisskiss_flexbox_layout);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (label.equals(text(buttons.getChildAt(i), R.id.button_textview))) {
                buttons.getChildAt(i).findViewById(R.id.dashboard_kisskiss_button_layout).performClick();
            }
        }
    }

    @Test
    public void socialButtonsOpenTheirAppOrPageAndTheSelfieScreenTakesAndSharesAPhoto() throws Exception {
        MainActivity main = TestApp.launch("dashboard2");
        Fragment social = screen(main, MainActivity.mediaTabId, R.id.media_wrapper_anchor, "KissKissFragment", 0, 0);
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // The empty loop above has drained the activities the launch started, so nextStarted now
        // returns only what this tap starts.
        tap(social, "FACEBOOK");
        assertEquals(TestApp.BASE + "/files/page.html?facebook.com/radiotelvenia", nextStarted(main).getDataString());
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        // With an Instagram package installed, the next tap's intent names that package; the
        // Facebook tap above got no such package.
        shadowOf(main.getPackageManager()).installPackage(instagram);
        tap(social, "INSTAGRAM");
        Intent app = nextStarted(main);
        assertEquals("com.instagram.android", app.getPackage());
        assertEquals(TestApp.BASE + "/files/page.html?instagram.com/radiotelvenia", app.getDataString());

        tap(social, "SELFIE");
        screen(main, MainActivity.mediaTabId, R.id.media_wrapper_anchor, "SelfieFragment", 0, 0);
        MenuTabTest.remakeView(main, MainActivity.mediaTabId);
        // The fragment is looked up again after MenuTabTest.remakeView, so the view held from here
        // is the one current after that call.
        View selfie = screen(main, MainActivity.mediaTabId, R.id.media_wrapper_anchor, "SelfieFragment", 0, 0).getView();
        selfie.findViewById(R.id.selfie_take_button).performClick();
        Intent camera = nextStarted(main);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        // The camera app's part: it writes the photo to the given address and answers OK.
        try (OutputStream out = main.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            // A 7 by 5 JPEG, whose width of 7 is checked on the image view once the result has
            // been delivered.
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivers RESULT_OK for the capture intent, as a camera app would; the fragment then
        // shows the photo and makes the share button visible.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertEquals(7, ((ImageView) selfie.findViewById(R.id.selfie_imageview)).getDrawable().getIntrinsicWidth());
        assertEquals(View.VISIBLE, selfie.findViewById(R.id.selfie_share_button).getVisibility());
        selfie.findViewById(R.id.selfie_share_button).performClick();
        Intent chooser = nextStarted(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a share intent whose type is image/jpeg, matching the photo written
        // above.
        assertEquals("image/jpeg", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
    }
}
