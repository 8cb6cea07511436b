/*
 * Keeps its own list of favorites, filled from RadioTelveniaApplication's stored songs, with a
 * RecordAdapter in favorites mode over it. refresh reloads the whole list. deleteSong removes one
 * entry through ChartEntry, reloads, then updates the play tab's heart. setDeleteMode passes
 * straight through to the adapter. refresh and setDeleteMode use the adapter, so they only work
 * after onCreateView has created it.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayerHost;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.adapters.RecordAdapter;
import com.telvenia.radioxdevel.models.ChartEntry;
import com.telvenia.teleromauno.R;

import java.util.ArrayList;

/**
 * The favorite songs. A long press starts the delete mode; a song's delete button goes through
 * MainActivity's confirmation to deleteSong. ProfileFragment puts it in the activity's fragment
 * manager, where MainActivity finds it by FRAGMENT_TAG.
 */
public class FavoriteFragment extends Fragment {
    public static final String FRAGMENT_TAG = FavoriteFragment.class.getSimpleName();

    /**
     * Final and shared with the adapter; refresh refills it in place, so the adapter always sees
     * the same list object.
     */
    private final ArrayList<ChartEntry> favorites = new ArrayList<>();
    private RecordAdapter adapter;
    private PlayerHost listener;

    public FavoriteFragment() {
        // Required empty public constructor
    }

    public static FavoriteFragment newInstance() {
        return new FavoriteFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_favorite, container, false);

        adapter = new RecordAdapter(favorites, listener, true);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.favorite_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        recyclerView.setAdapter(adapter);
        // The first fill happens here, once the adapter exists.
        refresh();

        return rootView;
    }

    /**
     * Shows the favorites again, after the play tab's heart changed them.
     */
    public void refresh() {
        // The list is cleared and reloaded rather than diffed, so a single notifyDataSetChanged
        // rebinds every row.
        favorites.clear();
        favorites.addAll(RadioTelveniaApplication.getFavoriteSongs());
        adapter.notifyDataSetChanged();
    }

    public void deleteSong(RecyclerView.ViewHolder holder) {
        // The entry is chosen by the row's position at the time of this call, not at bind time.
        favorites.get(holder.getBindingAdapterPosition()).removeFavorite(getContext());
        refresh();
        // The play tab's heart shows whether the song playing is still a favorite.
        PlayFragment playFragment = (PlayFragment) listener.getFragmentAt(MainActivity.playTabId);
        if (playFragment != null) {
            playFragment.refreshHeartButton();
        }
    }

    public void setDeleteMode(boolean deleteMode) {
        adapter.setDeleteMode(deleteMode);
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
