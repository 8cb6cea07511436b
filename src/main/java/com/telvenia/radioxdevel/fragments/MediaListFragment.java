/*
 * Fills a NewsAdapter from the media feed. onCreateView reads the media station from the app's
 * config, builds the adapter with its name and queues a JSON request for its url. The response
 * replaces the shared items list and notifies the adapter. Unlike the other feed lists, this
 * fragment leaves the activity's back button and title alone.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvenia.radioxdevel.PlayerHost;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.adapters.NewsAdapter;
import com.telvenia.radioxdevel.models.NewsItem;
import com.telvenia.radioxdevel.models.Station;
import com.telvenia.teleromauno.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The media tab's list: the config's media feed (the news format), every group's items in one list.
 */
public class MediaListFragment extends Fragment {
    public static final String TAG = MediaListFragment.class.getSimpleName();

    /**
     * Owned here and handed to the adapter by reference; only the response listener changes it.
     */
    private final ArrayList<NewsItem> items = new ArrayList<>();
    private NewsAdapter adapter;
    private PlayerHost listener;

    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                // Cleared first, so a parse failure shows an empty list after the notify below.
                items.clear();
                items.addAll(NewsItem.parseList(response));
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
            adapter.notifyDataSetChanged();
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Network errors are only logged; the list keeps its earlier items.
            Log.e(TAG, error.toString());
        }
    };

    public MediaListFragment() {
        // Required empty public constructor
    }

    public static MediaListFragment newInstance() {
        return new MediaListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_media_list, container, false);
        Station media = RadioTelveniaApplication.getRadioResult().getMedia();

        // The adapter gets the media station's name and the PlayerHost stored in onAttach.
        adapter = new NewsAdapter(items, listener, media.name);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.media_list_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        recyclerView.setAdapter(adapter);

        // Queued on every view creation, so coming back to this view fetches the feed again.
        RadioTelveniaApplication.addJsonRequest(media.url, responseListener, errorListener);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment holds no reference to the activity.
        listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlayerHost) {
            listener = (PlayerHost) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement PlayerHost");
        }
    }
}
