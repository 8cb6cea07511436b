/*
 * Adapts an ordered map from chart name to entries. Row n shows the n-th key in insertion order
 * with its first entry's cover, using RecordAdapter's row holder. A tap pushes a ChartFragment for
 * that index into the chart tab's ChartDetailFragment child stack. The whole map is passed so the
 * fragment can find the chart again by the same index.
 */
package com.telvenia.radioxdevel.adapters;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayerHost;
import com.telvenia.radioxdevel.fragments.ChartDetailFragment;
import com.telvenia.radioxdevel.fragments.ChartFragment;
import com.telvenia.radioxdevel.models.ChartEntry;
import com.telvenia.teleromauno.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Lists the charts by name, each with its first entry's cover; a tap opens the chart in the chart
 * tab.
 */
public class ChartAdapter extends RecyclerView.Adapter<RecordAdapter.RecordViewHolder> {

    /**
     * Replaced whole by updateData; its key order decides which chart each row shows.
     */
    private LinkedHashMap<String, ArrayList<ChartEntry>> charts;
    private final PlayerHost host;

    public ChartAdapter(LinkedHashMap<String, ArrayList<ChartEntry>> charts, PlayerHost host) {
        this.charts = charts;
        this.host = host;
    }

    public void updateData(LinkedHashMap<String, ArrayList<ChartEntry>> charts) {
        this.charts = charts;
        notifyDataSetChanged();
    }

    @Override
    public RecordAdapter.RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecordAdapter.RecordViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecordAdapter.RecordViewHolder holder, final int position) {
        // A LinkedHashMap keeps insertion order, so position indexes the keys: with keys A, B, C,
        // position 1 gives B.
        String name = new ArrayList<>(charts.keySet()).get(position);
        ArrayList<ChartEntry> entries = charts.get(name);
        // An empty chart passes a null cover, which bind shows as the placeholder; the subtitle
        // stays empty.
        holder.bind(entries.isEmpty() ? null : entries.get(0).coverUrl, name, null);
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = ((ChartDetailFragment) host.getFragmentAt(MainActivity.chartTabId))
                        .getChildFragmentManager().beginTransaction();
                ft.replace(R.id.chart_wrapper_anchor, ChartFragment.newInstance(charts, position), ChartFragment.TAG);
                // Put on the back stack so back returns from the chart to this list.
                ft.addToBackStack(ChartFragment.TAG);
                ft.commit();
            }
        });
    }

    @Override
    public int getItemCount() {
        return charts.size();
    }
}
