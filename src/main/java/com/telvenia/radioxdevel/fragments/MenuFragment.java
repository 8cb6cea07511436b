/*
 * Shows the last-songs feed as one flat list of songs. onCreateView titles the screen with the
 * feed's name, builds a non-favorites RecordAdapter over the shared songs list and queues a JSON
 * request for the feed url. The response is parsed with ChartEntry.parseAll, like the charts, and
 * every group's entries are appended in the order values() yields them. While resumed, the
 * fragment shows the activity's back button, and it hides the button on pause.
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
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayerHost;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.adapters.RecordAdapter;
import com.telvenia.radioxdevel.models.ChartEntry;
import com.telvenia.radioxdevel.models.Station;
import com.telvenia.teleromauno.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The last songs played, from the config's last-songs feed (the charts' shape, its groups shown
 * one after the other); a song opens its detail.
 */
public class MenuFragment extends Fragment {
    public static final String TAG = MenuFragment.class.getSimpleName();

    /**
     * Shared by reference with the adapter; the response listener clears and refills it.
     */
    private final ArrayList<ChartEntry> songs = new ArrayList<>();
    private RecordAdapter adapter;
    private PlayerHost listener;

    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                // Cleared before parsing, so a parse failure leaves the list empty, and the notify
                // after the catch shows that.
                songs.clear();
                // Groups are joined one after another: groups of 3 and 2 songs give 5 rows, with
                // the first group's 3 on top.
                for (ArrayList<ChartEntry> group : ChartEntry.parseAll(response).values()) {
                    songs.addAll(group);
                }
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
            adapter.notifyDataSetChanged();
        }
    };

    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Only logged; the list keeps what it showed before.
            Log.e(TAG, error.toString());
        }
    };

    public MenuFragment() {
        // Required empty public constructor
    }

    public static MenuFragment newInstance() {
        return new MenuFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_last_songs, container, false);
        Station lastSongs = RadioTelveniaApplication.getRadioResult().getLastSongs();

        AppCompatTextView titleView = (AppCompatTextView) rootView.findViewById(R.id.last_songs_title_textview);
        titleView.setText(lastSongs.name);
        // The color is read once when the view is made, the same way RecordAdapter's rows read it.
        titleView.setTextColor(MainActivity.tabTextColor);

        // false means no long press, because these songs are not the favorites.
        adapter = new RecordAdapter(songs, listener, false);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.last_songs_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        recyclerView.setAdapter(adapter);

        // A fresh request goes out on every view creation, so returning to this screen fetches the
        // list again.
        RadioTelveniaApplication.addJsonRequest(lastSongs.url, responseListener, errorListener);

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
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment no longer refers to the activity.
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
