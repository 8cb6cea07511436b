/*
 * Fetches the config's video podcast feed each time the view is built. It flattens every category
 * into one list and shows that list through PodcastAdapter. The list is shared with the adapter
 * and refilled in place, and the adapter is told to redraw. The host must implement PlayerHost,
 * which is kept from onAttach to onDetach and handed to the adapter.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvenia.radioxdevel.PlayerHost;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.adapters.PodcastAdapter;
import com.telvenia.radioxdevel.models.Podcast;
import com.telvenia.teleromauno.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The video podcasts of the config's video podcast feed, every category's in one list.
 */
public class VideoPodcastFragment extends Fragment {
    public static final String TAG = VideoPodcastFragment.class.getSimpleName();

    /**
     * The adapter gets this same list instance, so refilling it and then calling
     * notifyDataSetChanged updates the screen; being final, it can't be swapped for a list the
     * adapter doesn't see.
     */
    private final ArrayList<Podcast> podcasts = new ArrayList<>();
    private PodcastAdapter adapter;
    private PlayerHost listener;

    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                // The list is cleared before parsing. A parse failure therefore leaves it empty,
                // and a repeated response can't duplicate entries.
                podcasts.clear();
                // Categories come in the order of the parsed map's values(), and each category's
                // podcasts keep their own order.
                for (ArrayList<Podcast> category : Podcast.parseCategories(response).values()) {
                    podcasts.addAll(category);
                }
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
            // This sits outside the try block, so the view redraws after a failed parse too, and
            // then shows the empty list.
            adapter.notifyDataSetChanged();
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Failures are only logged; the list keeps what it held before.
            Log.e(TAG, error.toString());
        }
    };

    public VideoPodcastFragment() {
        // Required empty public constructor
    }

    public static VideoPodcastFragment newInstance() {
        return new VideoPodcastFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_podcast, container, false);

        // listener is already set, because onAttach runs before onCreateView.
        adapter = new PodcastAdapter(podcasts, listener);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.video_podcast_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        recyclerView.setAdapter(adapter);

        // Needs a config that has a video podcast: getVideoPodcast returns null otherwise, and
        // reading its url would throw.
        RadioTelveniaApplication.addJsonRequest(RadioTelveniaApplication.getRadioResult().getVideoPodcast().url,
                responseListener, errorListener);

        return rootView;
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
        mainTitle.setText(R.string.video_podcast);
    }

    @Override
    public void onDetach() {
        super.onDetach();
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
