/*
 * Lists a podcast feed's series in a grid and reloads them when the user swipes to refresh.
 * onCreate picks the station, and onCreateView builds an empty adapter and starts the first
 * request. The Volley listeners then either hand the parsed series to the adapter or just stop the
 * refresh spinner. The host activity must implement PlayerHost; the reference is held from
 * onAttach to onDetach and passed to the adapter.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayerHost;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.adapters.PodcastSubcategoryAdapter;
import com.telvenia.radioxdevel.models.Podcast;
import com.telvenia.radioxdevel.models.Station;
import com.telvenia.teleromauno.R;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The series of a podcast feed: the station passed, else the app's podcast station. A series opens
 * its categories (PodcastSubcategoryAdapter), a category its episodes.
 */
public class PodcastFragment extends Fragment {
    public static final String TAG = PodcastFragment.class.getSimpleName();

    /**
     * Set in onAttach, which runs before onCreateView, so the adapter gets the host rather than
     * null.
     */
    private PlayerHost listener;
    private Station station;
    private PodcastSubcategoryAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Runs for every successful answer, both the first load and each swipe. If parsing fails, the
     * error is only logged and the grid keeps the categories it already shows.
     */
    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                adapter.updateCategories(Podcast.parseSeries(response));
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
            // This sits outside the try block, so the spinner stops even when the JSON can't be
            // parsed.
            swipeRefreshLayout.setRefreshing(false);
        }
    };

    /**
     * A network or HTTP failure is only logged. The grid stays as it was, and stopping the spinner
     * lets the user swipe to try again.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e(TAG, error.toString());
            swipeRefreshLayout.setRefreshing(false);
        }
    };

    public PodcastFragment() {
        // Required empty public constructor
    }

    public static PodcastFragment newInstance() {
        return new PodcastFragment();
    }

    /**
     * The no-argument newInstance leaves the arguments null. That null is what makes onCreate fall
     * back to the app's podcast station.
     */
    public static PodcastFragment newInstance(Station station) {
        PodcastFragment fragment = new PodcastFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("param1", station);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A bundle is present only when a station was passed in. Otherwise the config's podcast
        // station is used, and that is null when the config has none, so this screen needs a
        // config with a podcast station.
        station = getArguments() != null ? (Station) getArguments().getSerializable("param1")
                : RadioTelveniaApplication.getRadioResult().getPodcastStation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_podcast_category_list, container, false);

        // Two columns for a grid station, as the category screen has.
        int spanCount = station.showGrid && !MainActivity.isTelevision() ? 2 : Math.max(1, MainActivity.gridColumns);
        // The TreeMap starts empty, so the grid is blank until the first response arrives.
        adapter = new PodcastSubcategoryAdapter(new TreeMap<>(), listener);
        RecyclerView recyclerView = rootView.findViewById(R.id.podcast_category_list_recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(rootView.getContext(), spanCount));
        recyclerView.setAdapter(adapter);

        swipeRefreshLayout = rootView.findViewById(R.id.podcast_category_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this::loadSeries);
        // The spinner is switched on by hand because SwipeRefreshLayout shows it by itself only
        // for a user's swipe, not for this first, programmatic load.
        swipeRefreshLayout.setRefreshing(true);
        loadSeries();
        return rootView;
    }

    private void loadSeries() {
        // The first load and every swipe both come through here; each outcome is handled by one of
        // the two listeners above.
        RadioTelveniaApplication.addJsonRequest(station.url, responseListener, errorListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppCompatImageButton backImageButton = getActivity().findViewById(R.id.back_imagebutton);
        backImageButton.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppCompatImageButton backImageButton = getActivity().findViewById(R.id.back_imagebutton);
        backImageButton.setVisibility(View.VISIBLE);

        AppCompatTextView mainTitle = getActivity().findViewById(R.id.main_textview_title);
        // The title is the name of the station picked in onCreate: the one passed in, or the app's
        // podcast station.
        mainTitle.setText(station.name);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that isn't a PlayerHost fails here, at attach time, rather than later when the
        // adapter uses the listener.
        if (context instanceof PlayerHost) {
            listener = (PlayerHost) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement PlayerHost");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The activity reference is dropped so the fragment holds no reference to the activity
        // after it detaches.
        listener = null;
    }
}
