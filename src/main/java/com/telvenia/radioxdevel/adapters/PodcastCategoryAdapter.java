/*
 * Lists podcast category names from a TreeMap as RecyclerView rows, each with a thumbnail taken
 * from the first podcast in that category. Tapping a row opens a PodcastListFragment for that
 * position, in either the podcast tab or the menu tab. categoryNames copies the map's keys in
 * sorted order, so row positions match the map's key order. updateCategories swaps the map and the
 * names and then notifies directly, so it must run on the main thread. The error drawable is fixed
 * in the constructor from the first category count, while the row layout depends on television
 * mode and spanCount.
 */
package com.telvenia.radioxdevel.adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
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
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.fragments.MenuWrapperFragment;
import com.telvenia.radioxdevel.fragments.PodcastListFragment;
import com.telvenia.radioxdevel.fragments.PodcastWrapperFragment;
import com.telvenia.radioxdevel.models.Podcast;
import com.telvenia.radioxdevel.utils.ImageUtils;
import com.telvenia.teleromauno.R;

import java.util.ArrayList;
import java.util.TreeMap;

public class PodcastCategoryAdapter extends RecyclerView.Adapter<PodcastCategoryAdapter.PodcastCategoryViewHolder> {

    /**
     * Sorted copy of the map's keys, and the index that rows and taps use.
     */
    private ArrayList<String> categoryNames = new ArrayList<>();
    /**
     * Snapshot of the names at construction; updateCategories does not change it.
     */
    private ArrayList<String> originalNames = new ArrayList<>();
    private TreeMap<String, ArrayList<Podcast>> categories;
    private final PlayerHost host;
    private Drawable placeholder;
    /**
     * Set by onCreateViewHolder just before each holder is built, so the holder constructor always
     * finds it assigned.
     */
    private Integer layoutRes;
    private int spanCount;
    /**
     * With at least this many categories, failed thumbnails fall back to the launcher icon; with
     * fewer, they use the station placeholder bitmap.
     */
    public static final Integer ICON_GRID_THRESHOLD = 4;

    public class PodcastCategoryViewHolder extends RecyclerView.ViewHolder {
        final View view;
        final AppCompatImageView thumbnail;
        final AppCompatTextView title;
        String categoryName;

        PodcastCategoryViewHolder(View root) {
            super(root);

            view = root;

            thumbnail = (AppCompatImageView) view.findViewById(R.id.podcast_category_thumbnail_imageview);
            title = (AppCompatTextView) view.findViewById(R.id.podcast_category_title_textview);
            // Only the primary layout takes tabTextColor; the other layouts keep the colour set in
            // their XML.
            if (layoutRes == R.layout.fragment_podcast_category_item) {
                title.setTextColor(MainActivity.tabTextColor);
            }
        }

        void bind(String category) {
            this.categoryName = category;
            String url = null;

            // The thumbnail comes from the first podcast of the category: its
            // categoryThumbnailUrl, or its imageUrl when that is "". categoryThumbnailUrl must be
            // non-null, since equals is called on it. A missing or empty category leaves url null.
            if (( categories.get(category) != null ) && ( ! categories.get(category).isEmpty() )) {
                url = categories.get(category).get(0).categoryThumbnailUrl;
                if (url.equals("")) url = categories.get(category).get(0).imageUrl;
            }
            // a non-empty dummy path lets the load fail over to the error drawable
            String finalUrl = TextUtils.isEmpty(url) ? "asd" : url;

            Picasso.with(view.getContext()).load(finalUrl)
                    .transform(ImageUtils.getImageTransformation())
                    .placeholder(R.drawable.grey_background)
                    .error(placeholder)
                    .into(thumbnail);
            title.setText(category);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + categoryName + "'";
        }
    }

    /**
     * host must be a MainActivity, since it is cast to one to reach resources.
     */
    public PodcastCategoryAdapter(TreeMap<String, ArrayList<Podcast>> categories, PlayerHost host, int spanCount) {
        this.categories = categories;
        this.categoryNames.addAll(categories.keySet());
        this.host = host;
        this.originalNames.addAll(categoryNames);
        this.spanCount = spanCount;

        // For example, 5 categories give the launcher icon, while 2 give the station's placeholder
        // bitmap, or its logo when there is no placeholder.
        if (categoryNames.size() >= ICON_GRID_THRESHOLD) {
            placeholder = ((MainActivity) host).getResources().getDrawable(R.mipmap.ic_launcher);
        } else {
            Bitmap defaultThumb = RadioTelveniaApplication.getRadioResult().getPlaceholderBitmap();
            if (null == defaultThumb) defaultThumb = RadioTelveniaApplication.getRadioResult().getLogo();
            placeholder = new BitmapDrawable(((MainActivity) host).getResources(), defaultThumb);
        }
    }

    /**
     * placeholder and originalNames are kept from construction and are not recomputed here.
     */
    public void updateCategories(TreeMap<String, ArrayList<Podcast>> categories) {
        this.categories = categories;
        categoryNames = new ArrayList<>(categories.keySet());

        notifyDataSetChanged();
    }

    @Override
    public PodcastCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (MainActivity.isTelevision()) {
            layoutRes = R.layout.fragment_podcast_category_item_tv;
        } else {
            // spanCount 1 selects the primary layout, and any other value selects the second
            // one.
            layoutRes = spanCount == 1 ? R.layout.fragment_podcast_category_item : R.layout.fragment_podcast_category_item_2;
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new PodcastCategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PodcastCategoryViewHolder holder, final int position) {
        holder.bind(categoryNames.get(position));
        holder.view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null == host) return;
                        FragmentTransaction ft = null;
                        int anchorId;
                        // isPodcastVersion picks the podcast tab's wrapper and anchor, otherwise
                        // the menu tab's. The fragment at the chosen tab must be of the cast type.
                        if (MainActivity.isPodcastVersion()) {
                            ft = ((PodcastWrapperFragment) host.getFragmentAt(MainActivity.podcastTabId)).getChildFragmentManager().beginTransaction();
                            anchorId = R.id.podcast_wrapper_anchor;
                        } else {
                            ft = ((MenuWrapperFragment) host.getFragmentAt(MainActivity.menuTabId)).getChildFragmentManager().beginTransaction();
                            anchorId = R.id.menu_wrapper_anchor;
                        }

                        // The whole map goes with the tapped position, so the fragment must index
                        // the keys in the same sorted order as categoryNames.
                        PodcastListFragment detail = PodcastListFragment.newInstanceForCategories(categories, position);
                        String tag = PodcastListFragment.TAG;
                        ft.replace(anchorId, detail, tag);
                        ft.addToBackStack(tag);
                        ft.commit();

                    }
                }
        );
    }

    @Override
    public int getItemCount() {
        return categoryNames.size();
    }
}
