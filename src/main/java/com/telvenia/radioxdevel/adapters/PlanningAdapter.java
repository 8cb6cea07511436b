/*
 * Shows a day's schedule entries as a RecyclerView list, one row per PlanningItem with a
 * thumbnail, title and start hour. Tapping a row opens a PlanningDetailFragment inside the menu
 * tab's child fragment manager. The adapter keeps its own copy of the entries in items.
 * updateItems swaps that copy and dayKey on the main looper before notifying, so it can be called
 * from any thread. Taps read holder.item and dayKey when they happen, so a tap made after an
 * update sees the newest day key.
 */
package com.telvenia.radioxdevel.adapters;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayerHost;
import com.telvenia.radioxdevel.fragments.MenuWrapperFragment;
import com.telvenia.radioxdevel.fragments.PlanningDetailFragment;
import com.telvenia.radioxdevel.models.PlanningItem;
import com.telvenia.radioxdevel.utils.ImageUtils;
import com.telvenia.teleromauno.R;

import java.util.ArrayList;

public class PlanningAdapter extends RecyclerView.Adapter<PlanningAdapter.PlanningViewHolder> {

    /**
     * The list that rows and the count read. It is cleared and refilled in place, never
     * reassigned, and after construction it changes only inside the task posted to the main
     * looper.
     */
    private ArrayList<PlanningItem> items = new ArrayList<>();
    private final ArrayList<PlanningItem> sourceItems;
    private final PlayerHost host;
    /**
     * Handed to each detail screen on tap, and replaced by updateItems in the same step as items.
     */
    private String dayKey;

    public class PlanningViewHolder extends RecyclerView.ViewHolder {
        final View view;
        final AppCompatImageView thumbnail;
        final AppCompatTextView title;
        final AppCompatTextView hour;
        PlanningItem item;

        /**
         * Text colours are read from MainActivity.tabTextColor once, when the holder is built, so
         * a later change to that colour does not reach rows that already exist.
         */
        PlanningViewHolder(View root) {
            super(root);

            view = root;

            thumbnail = (AppCompatImageView) view.findViewById(R.id.planning_thumbnail_imageview);
            title = (AppCompatTextView) view.findViewById(R.id.planning_title_textview);
            hour = (AppCompatTextView) view.findViewById(R.id.planning_item_hour_start_textview);
            title.setTextColor(MainActivity.tabTextColor);
            hour.setTextColor(MainActivity.tabTextColor);
        }

        void bind(PlanningItem item) {
            this.item = item;

            // On television the thumbnail is hidden and no image is requested at all.
            if (MainActivity.isTelevision()) {
                thumbnail.setVisibility(View.GONE);
            } else {
                // imageUrl wins over fallbackThumbnailUrl, and both null and "" count as missing.
                // For example, imageUrl "" with fallback "x.jpg" loads "x.jpg".
                String url = null;
                if (item.imageUrl != null && !item.imageUrl.equals("")) {
                    url = item.imageUrl;
                } else if (item.fallbackThumbnailUrl != null && !item.fallbackThumbnailUrl.equals("")) {
                    url = item.fallbackThumbnailUrl;
                }

                if (url != null) {
                    Picasso.with(view.getContext()).load(url)
                            .transform(ImageUtils.getImageTransformation())
                            .placeholder(R.drawable.grey_background)
                            .error(R.mipmap.ic_launcher)
                            .into(thumbnail);
                } else {
                    // With no usable URL the launcher icon is set directly, without a Picasso
                    // request.
                    thumbnail.setImageResource(R.mipmap.ic_launcher);
                }
            }

            title.setText(item.title);

            // only the "HH:mm" part of the start time is shown when it is long enough
            try {
                // For example, "21:30:00" shows "21:30", while "9:00" is shorter than five
                // characters, so substring throws and the whole string is shown. A null startTime
                // throws NullPointerException, which this catch does not handle.
                hour.setText(item.startTime.substring(0, 5));
            } catch (StringIndexOutOfBoundsException e) {
                hour.setText(item.startTime);
            }
        }

        @Override
        public String toString() {
            return super.toString() + " '" + item.title + "'";
        }
    }

    /**
     * Both lists are filled on the main looper, so the change is seen only after the posted task
     * runs, not when this method returns. newItems is copied into items, so later changes to the
     * caller's list do not show.
     */
    public void updateItems(final ArrayList<PlanningItem> newItems, final String date) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // items, dayKey and the notify are done in one posted task, so the views never see
                // new rows paired with the old day key.
                items.clear();
                items.addAll(newItems);
                dayKey = date;

                notifyDataSetChanged();
            }
        });
    }

    /**
     * The given list is kept by reference as sourceItems, and a copy goes into items, which rows
     * and the count are read from. date is passed on to the detail screen.
     */
    public PlanningAdapter(ArrayList<PlanningItem> items, PlayerHost host, String date) {
        this.sourceItems = items;
        this.host = host;
        this.items.addAll(items);
        dayKey = date;
    }

    @Override
    public PlanningViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both layouts must contain the three view ids that the holder looks up.
        int layoutId = MainActivity.isTelevision() ? R.layout.fragment_planning_item_tv_teleromauno : R.layout.fragment_planning_item;
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new PlanningViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PlanningViewHolder holder, final int position) {
        // A new click listener is set on every bind, replacing the one left on a recycled view.
        holder.bind(items.get(position));
        holder.view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null == host) return;

                        FragmentTransaction ft = null;

                        // The fragment at menuTabId must be a MenuWrapperFragment, or the cast
                        // throws ClassCastException.
                        ft = ((MenuWrapperFragment) host.getFragmentAt(MainActivity.menuTabId)).getChildFragmentManager().beginTransaction();
                        // holder.item and dayKey are read at tap time, not at bind time.
                        PlanningDetailFragment detail = PlanningDetailFragment.newInstance(holder.item, dayKey);
                        String tag = PlanningDetailFragment.TAG;
                        // The same tag is used for the replace and the back stack entry, so
                        // pressing back pops the detail screen and returns to the list.
                        ft.replace(R.id.menu_wrapper_anchor, detail, tag);
                        ft.addToBackStack(tag);
                        ft.commit();
                    }
                }
        );
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
