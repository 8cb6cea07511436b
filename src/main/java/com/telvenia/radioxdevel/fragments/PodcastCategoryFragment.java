/*
 * Shows a station's podcast categories as a list or grid, or shows a category map handed in by the
 * caller. onCreate reads the station or the map from the arguments, and onCreateView builds the
 * RecyclerView and calls loadCategories. loadCategories either keeps the given map or requests the
 * station's JSON, and the response parses it into the static categories map and feeds
 * PodcastCategoryAdapter. When exactly one category results, showCategories replaces this screen
 * with a PodcastListFragment for it inside the podcast or menu wrapper's child fragment manager.
 * The static lastFetchTime keeps non-forced reloads from repeating within five minutes.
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
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayerHost;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.adapters.DividerDecoration;
import com.telvenia.radioxdevel.adapters.PodcastCategoryAdapter;
import com.telvenia.radioxdevel.models.Podcast;
import com.telvenia.radioxdevel.models.Station;
import com.telvenia.teleromauno.R;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PodcastCategoryFragment extends Fragment {
    public static final String TAG = PodcastCategoryFragment.class.getSimpleName();
    private PlayerHost listener;
    private DividerDecoration itemDecoration;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView.Adapter adapter;
    private int spanCount = 1;
    private View rootView;

    /**
     * Static map shown by the adapter and shared across instances. onCreateView resets it to the
     * given map or an empty one, and each response replaces the reference.
     */
    private static TreeMap<String, ArrayList<Podcast>> categories = new TreeMap<>();
    /**
     * Set from the "param3" argument in onCreate, so it becomes null when arguments exist without
     * that key. A non-null value stops loadCategories from fetching.
     */
    private TreeMap<String, ArrayList<Podcast>> givenCategories = new TreeMap<>();

    private Station station;
    /**
     * Uptime in milliseconds of the last started fetch, shared by all instances.
     */
    private static Long lastFetchTime;

    public PodcastCategoryFragment() {
        // Required empty public constructor
    }

    /**
     * onCreate reads the station back, and its presence makes the first load in onCreateView a
     * forced one.
     */
    public static PodcastCategoryFragment newInstance(Station station) {
        PodcastCategoryFragment fragment = new PodcastCategoryFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("param1", station);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Opens the screen on a known category map; loadCategories then never sends a request.
     */
    public static PodcastCategoryFragment newInstance(TreeMap<String, ArrayList<Podcast>> categories) {
        PodcastCategoryFragment fragment = new PodcastCategoryFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("param3", categories);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_podcast_category_list, container, false);
        Context context = rootView.getContext();

        Station radioResultStation = RadioTelveniaApplication.getRadioResult().getPodcastStation();
        // Because && binds tighter than ||, a two-column build always gets 2 columns. Otherwise
        // only a podcast station flagged for grid display on a non-television device does.
        if (radioResultStation != null && radioResultStation.showGrid && !MainActivity.isTelevision()
                || MainActivity.isTwoColumnVersion()) {
            spanCount = 2;
        } else {
            spanCount = MainActivity.gridColumns;
        }

        RecyclerView.LayoutManager layoutManager;
        if (spanCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, spanCount);
        }
        itemDecoration = new DividerDecoration();

        //if this instance was given a category list use it
        if (givenCategories == null) {
            // Taken when arguments exist without "param3", as with newInstance(Station). The empty
            // map makes loadCategories pass its time guard and fetch.
            categories = new TreeMap<>();
        } else {
            // The adapter receives the given map instance itself as its data.
            categories = givenCategories;
        }

        adapter = new PodcastCategoryAdapter(categories, listener, spanCount);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.podcast_category_list_recycler_view);
        swipeRefreshLayout = rootView.findViewById(R.id.podcast_category_list_swipe_refresh_layout);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadCategories(true);
            }
        });

        // GridLayoutManager extends LinearLayoutManager, so the casts below hold for both choices.
        recyclerView.setLayoutManager(layoutManager);

        ((LinearLayoutManager) layoutManager).setOrientation(RecyclerView.VERTICAL);
        ((LinearLayoutManager) layoutManager).scrollToPosition(0);


        // The adapter is attached 50 ms later. A response arriving before then still reaches it
        // through updateCategories.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);

        // Dividers are added only for a plain list on a non-television device. The response may
        // remove them again when there are few categories.
        if ((radioResultStation == null || !radioResultStation.showGrid) && !MainActivity.isTelevision()) {
            recyclerView.addItemDecoration(itemDecoration);
        }
        // The load is forced when a station was passed in, so that station is requested on
        // creation.
        loadCategories(station != null);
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
        // The title changes only for a station name that is neither empty nor the text "null";
        // otherwise the previous title stays.
        if ((station != null) && (!station.name.equals(""))) {
            if (!station.name.equals("null")) {
                title_textview.setText(station.name);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            station = (Station) getArguments().getSerializable("param1");
            // Unchecked cast of the serialized argument, which is null when the key is absent.
            givenCategories = (TreeMap<String, ArrayList<Podcast>>) getArguments().getSerializable("param3");
        }
    }

    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                // If parsing throws, categories keeps the map it held before.
                categories = Podcast.parseCategories(response);
            // error in getting json
            } catch (JSONException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            // stop refreshing
            } finally {
                // With fewer categories than PodcastCategoryAdapter.ICON_GRID_THRESHOLD, the
                // divider is taken off the list. itemDecoration is null only before the first
                // onCreateView.
                if (itemDecoration != null &&
                        categories.size() < PodcastCategoryAdapter.ICON_GRID_THRESHOLD) {
                    recyclerView.removeItemDecoration(itemDecoration);
                }
                stopRefreshing();
            }

            // This runs after the finally block, so it also runs after a parse error, using
            // whatever categories then holds.
            if (categories.size() == 1) {
                // if there is only a category show it directly
                showCategories();
            } else {
                // The adapter still holds the map it was built with, so the newly parsed reference
                // must be passed in.
                try {
                    ((PodcastCategoryAdapter) adapter).updateCategories(categories);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    };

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

    /**
     * Stops the pull-to-refresh spinner after a response or an error. The null check covers a call
     * made before onCreateView assigns the layout.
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

    /** Loads the podcast categories of the given station, or of the podcast station
     * if none was given. To prevent multiple calls to the server, the fetch time is
     * saved in a static member.
     */
    private void loadCategories(Boolean force) {
        // categories passed as argument are never reloaded;
        // a single category is shown directly
        if (givenCategories != null) {
            // A given map with one entry opens that category's podcasts directly; otherwise the
            // adapter already shows the given map.
            if (givenCategories.size() == 1) {
                showCategories();
            }
            return;
        }

        long currentTime = SystemClock.uptimeMillis();
        // If a fetch was started in the last 5 min, don't try again.
        if (!categories.isEmpty() && !force) {
            // (3600 / 12) * 1000 is 300000 ms. After a fetch at 20000, a non-forced call up to
            // 320000 reuses the cached map.
            if (lastFetchTime != null && currentTime <= lastFetchTime + (3600 / 12) * 1000) {

                // a single category is shown directly
                if (categories.size() == 1) {
                    showCategories();
                }
                return;
            }
        }

        // Stored before sending, so the window is counted from the request, not the reply.
        lastFetchTime = currentTime;
        Station stationToLoad = station;
        if (stationToLoad == null) {
            // Without a station argument, the application's podcast station is used.
            stationToLoad = RadioTelveniaApplication.getRadioResult().getPodcastStation();
        }
        if (stationToLoad != null) {
            if (stationToLoad.url != null) {
                Log.d(TAG, "volleyGetPodcastCategories " + "GetUrl " + stationToLoad.url);
                // animated load for the first time
                if (categories.isEmpty()) {
                    // The spinner is started by hand only for a first load; a pull-to-refresh
                    // already shows its own.
                    swipeRefreshLayout.setRefreshing(true);
                }
                RadioTelveniaApplication.addJsonRequest(stationToLoad.url, responseListener, errorListener);
            }
        }
    }

    // method to show categories fragment
    private void showCategories() {
        // Pops the top back-stack entry of the chosen wrapper, then replaces its anchor with
        // PodcastListFragment.newInstanceForCategories(categories, 0) and records that on the back
        // stack.
        try {
            androidx.fragment.app.FragmentTransaction transaction;
            // Podcast builds host the list in the podcast tab's wrapper and other builds in the
            // menu tab's wrapper. Both cast the tab fragment and use its child fragment manager.
            if (MainActivity.isPodcastVersion()) {
                androidx.fragment.app.FragmentManager fm =
                        ((PodcastWrapperFragment) listener.getFragmentAt(MainActivity.podcastTabId)).getChildFragmentManager();
                try {
                    fm.popBackStack();
                } catch (IllegalStateException e) {
                    Log.e(TAG, e.toString());
                }

                transaction = fm.beginTransaction();
                Fragment tabFragment = PodcastListFragment.newInstanceForCategories(categories, 0);
                String tag = PodcastListFragment.TAG;
                transaction.replace(R.id.podcast_wrapper_anchor, tabFragment,
                        tag);
                transaction.addToBackStack(tag);

            } else {
                androidx.fragment.app.FragmentManager fm =
                        ((MenuWrapperFragment) listener.getFragmentAt(MainActivity.menuTabId)).getChildFragmentManager();
                try {
                    fm.popBackStack();
                } catch (IllegalStateException e) {
                    Log.e(TAG, e.toString());
                }
                transaction = fm.beginTransaction();
                Fragment tabFragment = PodcastListFragment.newInstanceForCategories(categories, 0);
                String tag = PodcastListFragment.TAG;
                transaction.replace(R.id.menu_wrapper_anchor, tabFragment,
                        tag);
                transaction.addToBackStack(tag);
            }

            // commitAllowingStateLoss does not throw when the activity has already saved its
            // state, which can happen because this runs from a network response.
            transaction.commitAllowingStateLoss();
        } catch (NullPointerException | IllegalStateException e) {
            Log.e(TAG, e.toString());
        }
    }
}
