/*
 * Shows a weekly programme schedule with one tab per day. The schedule JSON is fetched from the
 * planning station's URL and split by day into the static itemsByDay map. The selected tab's list
 * is copied into items and handed to PlanningAdapter. onCreateView builds the list and starts the
 * fetch, and onResume rebuilds the tabs and, after a short delay, selects the remembered day or
 * today. Each tab selection or fetched response runs updateList, and pull-to-refresh forces a new
 * fetch while the static lastFetchTime keeps ordinary loads from repeating within a minute.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.tabs.TabLayout;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayerHost;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.adapters.DividerDecoration;
import com.telvenia.radioxdevel.adapters.PlanningAdapter;
import com.telvenia.radioxdevel.models.PlanningItem;
import com.telvenia.radioxdevel.models.Station;
import com.telvenia.teleromauno.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PlanningFragment extends Fragment {
    public static final String TAG = PlanningFragment.class.getSimpleName();
    private PlayerHost listener;

    View rootView;
    private RecyclerView recyclerView;

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView.Adapter adapter;
    /**
     * Static, so the parsed schedule outlives this instance and is shared by every
     * PlanningFragment. It is keyed by the day strings from getDayKey and is cleared and refilled
     * as a whole on each response.
     */
    public static HashMap<String, ArrayList<PlanningItem>> itemsByDay = new HashMap<>();
    /**
     * Backing list given to the adapter. updateList clears and refills it in place for the
     * selected day, so a new instance starts with it empty.
     */
    private ArrayList<PlanningItem> items = new ArrayList<>();
    private String dayKey;

    /**
     * Uptime in milliseconds, from SystemClock.uptimeMillis, at which the last fetch was started.
     * It is null until the first fetch and shared by all instances.
     */
    public static Long lastFetchTime;

    private TabLayout tabLayout;
    private String[] tabNames;
    /**
     * Tab position to select on resume. It is null until a tab is first selected, then kept across
     * pause and resume of the same instance.
     */
    private Integer selectedTabId;

    /**
     * Returns a fresh list holding the day's items, so clearing items later does not touch the
     * shared map. An empty map, as before the first response, yields an empty list.
     */
    private ArrayList<PlanningItem> getItemsForDay(int day_tab_id){
        ArrayList<PlanningItem> dayItems = new ArrayList<>();
        String key = getDayKey(day_tab_id);
        Log.d(TAG, "updatePlannigListView2");
        if(!itemsByDay.isEmpty()) {
            Log.d(TAG, "updatePlannigListView3 map size " + itemsByDay.size());
            dayItems.addAll(itemsByDay.get(key));
        }
        return dayItems;
    }

    /**
     * Maps a tab position 0 to 6 onto the itemsByDay key, Monday first; any other position falls
     * back to "mon".
     */
    private String getDayKey(int day_tab_id){
        String day_key = "mon";
        switch (day_tab_id){
            case 0:
                day_key = "mon";
                break;
            case 1:
                day_key = "tue";
                break;
            case 2:
                day_key = "wed";
                break;
            case 3:
                day_key = "thu";
                break;
            case 4:
                day_key = "fri";
                break;
            case 5:
                day_key = "sat";
                break;
            case 6:
                day_key = "sun";
                break;
        }
        return day_key;
    }

    /**
     * Converts the Calendar weekday, which counts from Sunday as 1, into the Monday-first tab
     * order of getDayKey. For example, Calendar.SUNDAY (1) gives 6 and Calendar.MONDAY (2) gives
     * 0.
     */
    private int getCurrentDayIndex(){
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        int tabId = 0;
        switch (day){
            case Calendar.MONDAY:
                tabId = 0;
                break;
            case Calendar.TUESDAY:
                tabId = 1;
                break;
            case Calendar.WEDNESDAY:
                tabId = 2;
                break;
            case Calendar.THURSDAY:
                tabId = 3;
                break;
            case Calendar.FRIDAY:
                tabId = 4;
                break;
            case Calendar.SATURDAY:
                tabId = 5;
                break;
            case Calendar.SUNDAY:
                tabId = 6;
                break;
        }
        return tabId;
    }

    public PlanningFragment() {}

    public static PlanningFragment newInstance(){
        return new PlanningFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        int spanCount;
        rootView = inflater.inflate(R.layout.fragment_planning_list, container, false);
        Context context = rootView.getContext();
        // gridColumns is used as the column count. A value of 1 or less gives a plain list, and a
        // television always gets 6 columns.
        spanCount = MainActivity.gridColumns;
        if (MainActivity.isTelevision())
            spanCount = 6;

        RecyclerView.LayoutManager layoutManager;
        if (spanCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, spanCount);
        }

        // The request is asynchronous and Volley delivers its response on the main thread later,
        // so the response reaches updateList only after the adapter below exists.
        loadPlanning();

        // dayKey is still unset on a new instance; updateList passes the real key with each
        // refreshed list.
        adapter = new PlanningAdapter(items, listener, dayKey);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.planning_list_recycler_view);
        swipeRefreshLayout = rootView.findViewById(R.id.planning_list_swipe_refresh_layout);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passing true skips the one-minute guard in fetchPlanning, so a pull always sends
                // a request.
                fetchPlanning(true);
            }
        });
        // GridLayoutManager extends LinearLayoutManager, so the casts below hold for both the list
        // and the grid choice.
        recyclerView.setLayoutManager(layoutManager);

        ((LinearLayoutManager) layoutManager).setOrientation(RecyclerView.VERTICAL);
        ((LinearLayoutManager) layoutManager).scrollToPosition(0);

        // The adapter is attached 150 ms later instead of at once, so the list stays blank for
        // that time even if items is already filled.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 150);
        recyclerView.addItemDecoration(new DividerDecoration());

        // The tab names fix how many tabs setupTabs builds, and each name's index is the day
        // position passed to getDayKey.
        tabNames = getResources().getStringArray(R.array.planning_fragment_tab_names);
        tabLayout = (TabLayout) rootView.findViewById(R.id.planning_tab_layout);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlayerHost) {
            listener = (PlayerHost) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement PlayerHost");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Hides the activity's back button while this screen is not in front; onResume shows it again.
     */
    @Override
    public void onPause(){
        super.onPause();
        AppCompatImageButton back_button = (AppCompatImageButton) getActivity()
                .findViewById(R.id.back_imagebutton);
        back_button.setVisibility(View.GONE);
    }

    @Override
    public void onResume(){
        super.onResume();

        AppCompatImageButton back_button = (AppCompatImageButton) getActivity()
                .findViewById(R.id.back_imagebutton);
        back_button.setVisibility(View.VISIBLE);

        AppCompatTextView title_textview = (AppCompatTextView) getActivity()
                .findViewById(R.id.main_textview_title);
        title_textview.setText(R.string.planning);

        RadioTelveniaApplication.logFirebaseEvent("PLANNING_display");

        // Tabs are built on every resume rather than once in onCreateView, so each return to the
        // screen reselects a day and reloads its list.
        setupTabs();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }
    }

    private void setupTabs() {
        // A resume after a pause finds the tabs of the last one: they are made again.
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.removeAllTabs();

        // Each tab's tag and position equal its index in tabNames, which is the day position used
        // by getDayKey.
        for (int i = 0; i < tabNames.length; i++) {
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setTag(i);
            tab.setCustomView(R.layout.user_fragment_tab_view);

            // set text
            ((AppCompatTextView) tab.getCustomView().findViewById(R.id.tab_view_textview))
                    .setText(tabNames[i]);
            tabLayout.addTab(tab);

            Log.d(TAG,"selected tab " + tabLayout.getSelectedTabPosition() );

            // TabLayout selects the first tab added to an empty layout, so only index 0 gets the
            // selected colours in this loop. The listener is added after the loop, so that
            // selection does not call updateList.
            if(tab.isSelected()){
                tab.getCustomView().findViewById(R.id.tab_view_textview)
                        .setBackgroundColor(MainActivity.accentColor);
                ((AppCompatTextView) tab.getCustomView().findViewById(R.id.tab_view_textview))
                        .setTextColor(MainActivity.tvTabBarColor);

            }else{
                tab.getCustomView().findViewById(R.id.tab_view_textview)
                        .setBackgroundColor(ContextCompat.getColor(getContext(), R.color.nocolor));
                ((AppCompatTextView) tab.getCustomView().findViewById(R.id.tab_view_textview))
                        .setTextColor(MainActivity.tabTextColor);

            }

        }

        tabLayout.setSelectedTabIndicatorColor(MainActivity.accentColor);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d(TAG, "Tab onTabSelected");
                try {
                    // change tab selected and unselected appearances
                    tab.getCustomView().findViewById(R.id.tab_view_textview)
                            .setBackgroundColor(MainActivity.accentColor);
                    ((AppCompatTextView) tab.getCustomView().findViewById(R.id.tab_view_textview))
                            .setTextColor(MainActivity.tvTabBarColor);

                    // Remembered so that a later resume reselects this day instead of today's.
                    selectedTabId = tab.getPosition();
                    // updateList reads the position back from tabLayout, which already reports
                    // this tab as selected.
                    updateList();


                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Log.d(TAG, "Tab onTabUnselected");
                try {
                    tab.getCustomView().findViewById(R.id.tab_view_textview)
                            .setBackgroundColor(ContextCompat.getColor(getContext(), R.color.nocolor));
                    ((AppCompatTextView) tab.getCustomView().findViewById(R.id.tab_view_textview))
                            .setTextColor(MainActivity.tabTextColor);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        });

        // selected tab subtab page setting delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // On the first display of this instance, the tab for today's weekday is selected.
                if (selectedTabId == null) {
                    selectedTabId = getCurrentDayIndex();
            }
            Log.d(TAG, "mSelectedTabId " + String.valueOf(selectedTabId));
            // Runs 50 ms after the tabs are rebuilt; a change of selection fires onTabSelected,
            // which loads that day's list.
            tabLayout.getTabAt(selectedTabId).select();
            }
    }, 50);
}

    /**
     * Clears the pull-to-refresh spinner after a response or an error. The null check covers a
     * call made before onCreateView has assigned the layout.
     */
    private void stopRefreshing(){
        if (swipeRefreshLayout!=null) {
            try {
                swipeRefreshLayout.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Copies the selected tab's day from itemsByDay into items and passes both the list and its
     * key to the adapter. Any NullPointerException on the way is only logged.
     */
    private void updateList(){
        try {
            Log.d(TAG, "updatePlannigListView1");
            items.clear();
            items.addAll(getItemsForDay(tabLayout.getSelectedTabPosition()));

            dayKey = getDayKey(tabLayout.getSelectedTabPosition());

            Log.d(TAG, "updatePlannigListView4 list size " + items.size());
            Log.d(TAG, "updatePlannigListView5 mDayKey " + dayKey);

            ((PlanningAdapter) adapter).updateItems(items, dayKey);

        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }


    private void loadPlanning() {
        fetchPlanning(false);
    }

    /**
     * force is true only from pull-to-refresh; loadPlanning passes false.
     */
    private void fetchPlanning(Boolean force) {
        long currentTime = SystemClock.uptimeMillis();
        // If a fetch was started in the last minute, don't try again.
        if (!items.isEmpty() && !force) {
            // (3600 / 60) * 1000 is 60000 ms. With lastFetchTime at 10000, a call at 65000 returns
            // early and one at 70001 fetches.
            if (lastFetchTime != null && currentTime <= lastFetchTime + (3600 / 60) * 1000) {
                return;
            }
        }
        // The time is stored before any request is sent, so a call that sends nothing still
        // restarts the one-minute window.
        lastFetchTime = currentTime;
        // Nothing is sent when the planning station or its URL is null.
        Station station = RadioTelveniaApplication.getRadioResult().getPlanningStation();
        if (station!=null){
            if (station.url!=null) {
                Log.d(TAG, "GetUrl " + station.url);
                RadioTelveniaApplication.addJsonRequest(station.url, responseListener, errorListener);
            }
        }
    }

    /**
     * Replaces the whole shared map with the parsed days, then refreshes the visible tab. If
     * parsing throws, the map stays empty, and the spinner is stopped in every case.
     */
    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                itemsByDay.clear();
                itemsByDay.putAll(PlanningItem.parseByDay(response));
                updateList();
            // error in getting json
            } catch (JSONException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            // stop refreshing
            } finally {
                stopRefreshing();
            }
        }
    };

    /**
     * getString throws IllegalStateException when the fragment is not attached, which the catch
     * covers; the spinner is stopped either way.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
            } catch (NullPointerException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            } finally {
                stopRefreshing();
            }
        }
    };
}
