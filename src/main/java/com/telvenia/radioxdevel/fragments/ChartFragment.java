/*
 * Shows a single chart. onCreate unpacks the charts map and index from its arguments and picks the
 * chart's name and entries; onCreateView shows that name and a RecordAdapter over the entries. The
 * activity's back button is visible only while this fragment is resumed. The host activity must
 * implement PlayerHost: onAttach stores it before onCreateView hands it to the adapter, and
 * onDetach clears it.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayerHost;
import com.telvenia.radioxdevel.adapters.RecordAdapter;
import com.telvenia.radioxdevel.models.ChartEntry;
import com.telvenia.teleromauno.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * One chart's entries, picked by its index in the charts' order; an entry opens its detail.
 */
public class ChartFragment extends Fragment {
    public static final String TAG = ChartFragment.class.getSimpleName();

    private String chartName;
    private ArrayList<ChartEntry> entries;
    private PlayerHost listener;

    public ChartFragment() {
        // Required empty public constructor
    }

    public static ChartFragment newInstance(LinkedHashMap<String, ArrayList<ChartEntry>> charts, int index) {
        ChartFragment fragment = new ChartFragment();
        Bundle args = new Bundle();
        // The whole map travels in the arguments as a Serializable, so the fragment can be rebuilt
        // from them; the index is resolved against it in onCreate.
        args.putSerializable("param1", charts);
        args.putInt("param2", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chart, container, false);

        AppCompatTextView titleView = (AppCompatTextView) rootView.findViewById(R.id.chart_title_textview);
        titleView.setText(chartName);
        titleView.setTextColor(MainActivity.tabTextColor);

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.chart_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        // The adapter shares the entries list and the listener from onAttach; false keeps the
        // favorites' long press off.
        recyclerView.setAdapter(new RecordAdapter(entries, listener, false));

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hiding the button on pause and showing it on resume ties the activity's back button to
        // whichever such fragment is in front.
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
        listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlayerHost) {
            listener = (PlayerHost) context;
        } else {
            // Throwing here makes a wrong host fail at attach time instead of at the first tap.
            throw new RuntimeException(context.toString() + " must implement PlayerHost");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinkedHashMap<String, ArrayList<ChartEntry>> charts =
                (LinkedHashMap<String, ArrayList<ChartEntry>>) getArguments().getSerializable("param1");
        // The index picks among the keys in insertion order: keys A and B with index 1 give B. An
        // index past the last key throws IndexOutOfBoundsException.
        chartName = new ArrayList<>(charts.keySet()).get(getArguments().getInt("param2"));
        entries = charts.get(chartName);
    }
}
