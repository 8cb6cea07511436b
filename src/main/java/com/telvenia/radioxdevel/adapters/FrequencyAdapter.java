/*
 * Shows a list of FrequencyItem rows, each with a description and a frequency, in a RecyclerView.
 * The count and the bound rows both come from the items list. replaceItems swaps in a new list and
 * redraws every row. Text colours and, on television, a vertical row layout are set once when each
 * holder is created, not on each bind.
 */
package com.telvenia.radioxdevel.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayerHost;
import com.telvenia.radioxdevel.models.FrequencyItem;
import com.telvenia.teleromauno.R;

import java.util.ArrayList;

public class FrequencyAdapter extends RecyclerView.Adapter<FrequencyAdapter.FrequencyViewHolder> {

    /**
     * The list that getItemCount and onBindViewHolder read. replaceItems replaces it with the
     * caller's list.
     */
    private ArrayList<FrequencyItem> items;
    private final PlayerHost navigator;
    private ArrayList<FrequencyItem> visibleItems = new ArrayList<>();

    /**
     * The adapter keeps the pitems reference it is given, so later changes to that list show after
     * the next notify call.
     */
    public FrequencyAdapter(ArrayList<FrequencyItem> pitems, PlayerHost mainActivity) {
        items = pitems;
        navigator = mainActivity;
        visibleItems.addAll(items);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Refills visibleItems, makes pitems the items that count and binding read, and rebinds.
     */
    public void replaceItems(ArrayList<FrequencyItem> pitems) {
        visibleItems.clear();
        visibleItems.addAll(pitems);
        items = pitems;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final FrequencyViewHolder holder, final int position) {
        // The position must be within items, or get throws.
        holder.bind(items.get(position));
    }

    @Override
    public FrequencyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_frequence_item, parent, false);
        return new FrequencyViewHolder(view);
    }

    public class FrequencyViewHolder extends RecyclerView.ViewHolder {
        final View rootView;
        final AppCompatTextView descView;
        final AppCompatTextView freqView;
        FrequencyItem item;

        FrequencyViewHolder(View view) {
            super(view);
            rootView = view;
            descView = (AppCompatTextView) view.findViewById(R.id.frequence_desc_textview);
            freqView = (AppCompatTextView) view.findViewById(R.id.frequence_freq_textview);
            // Colours are read from MainActivity statics when the holder is built, so a holder
            // that is reused keeps the colours from that moment.
            descView.setTextColor(MainActivity.navColor);
            freqView.setTextColor(MainActivity.tabTextColor);
            // On television the row's item_layout is switched to vertical, so the description sits
            // above the frequency.
            if(MainActivity.isTelevision()) {
                LinearLayout itemLayout = (LinearLayout) view.findViewById(R.id.item_layout);
                itemLayout.setOrientation(LinearLayout.VERTICAL);
            }
        }

        /**
         * The item is stored so that toString can report it. Both strings are shown exactly as
         * they are stored.
         */
        void bind(FrequencyItem item) {
            this.item = item;
            descView.setText(item.description);
            freqView.setText(item.frequency);
        }

        @Override
        public String toString() {
            // Reads item, so it must be called after bind. Before bind it throws on null.
            return super.toString() + " '" + item.description + " " + item.frequency + "'";
        }
    }
}
