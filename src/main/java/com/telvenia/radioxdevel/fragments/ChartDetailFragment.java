/*
 * Gives the chart tab its own child back stack. Every onCreateView puts a fresh
 * PodcastCategoryFragment2 into chart_wrapper_anchor, and ChartAdapter later pushes ChartFragments
 * into the same child manager, so the tab navigates without touching the activity's stack.
 */
package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvenia.teleromauno.R;

/**
 * The chart tab's wrapper: chart_wrapper_anchor holds the chart list (PodcastCategoryFragment2)
 * as its root, and the charts opened from it above.
 */
public class ChartDetailFragment extends Fragment {

    View rootView;

    public ChartDetailFragment() {
        // Required empty public constructor
    }

    public static ChartDetailFragment newInstance() {
        return new ChartDetailFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_chart_detail, container, false);
        // As in MenuWrapperFragment, the root is the first back stack entry.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.chart_wrapper_anchor, PodcastCategoryFragment2.newInstance(), PodcastCategoryFragment2.TAG);
        // The commit runs asynchronously, so the list appears only after onCreateView has returned
        // the inflated root.
        transaction.addToBackStack(PodcastCategoryFragment2.TAG);
        transaction.commit();
        return rootView;
    }
}
