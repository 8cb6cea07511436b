/*
 * Hosts the podcast screen: it inflates a container layout and, on every onCreateView, puts a new
 * PodcastFragment into that container through its own child fragment manager. The attaching
 * context must implement PlayerHost, which is kept in listener.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvenia.radioxdevel.PlayerHost;
import com.telvenia.teleromauno.R;

public class PodcastWrapperFragment extends Fragment {
    public final static String TAG = PodcastWrapperFragment.class.getSimpleName();
    View rootView;

    private PlayerHost listener;

    public PodcastWrapperFragment() {
        // Required empty public constructor
    }

    public static PodcastWrapperFragment newInstance() {
        return new PodcastWrapperFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        this.rootView = inflater.inflate(R.layout.podcast_fragment_wrapper, container, false);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Replace removes whatever is already in the anchor, so a recreated view shows one
        // PodcastFragment rather than a stacked copy. The back stack entry is named with
        // MenuFragment2's tag, while the fragment itself is tagged with PodcastFragment's tag.
        transaction.replace(R.id.podcast_wrapper_anchor, PodcastFragment.newInstance(), PodcastFragment.TAG);
        transaction.addToBackStack(MenuFragment2.TAG);
        transaction.commit();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "OnResume");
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }


}
