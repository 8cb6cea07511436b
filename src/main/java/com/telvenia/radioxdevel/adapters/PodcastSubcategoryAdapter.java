/*
 * Lists top-level podcast category names from a two-level TreeMap. Each row shows a thumbnail from
 * the first podcast of its first subcategory. Tapping a row opens a PodcastCategoryFragment with
 * that name's inner map, inside the podcast tab or the menu tab. Row positions follow the outer
 * map's sorted keys through categoryNames. updateCategories replaces the names and then notifies
 * directly, so it must run on the main thread. The error drawable is fixed in the constructor from
 * the first name count, while the row layout is chosen per holder from the current count and a
 * podcast station setting.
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
import com.telvenia.radioxdevel.fragments.PodcastCategoryFragment;
import com.telvenia.radioxdevel.fragments.PodcastWrapperFragment;
import com.telvenia.radioxdevel.models.Podcast;
import com.telvenia.radioxdevel.models.Station;
import com.telvenia.radioxdevel.utils.ImageUtils;
import com.telvenia.teleromauno.R;

import java.util.ArrayList;
import java.util.TreeMap;

public class PodcastSubcategoryAdapter extends RecyclerView.Adapter<PodcastSubcategoryAdapter.PodcastSubcategoryViewHolder> {

    /**
     * Sorted copy of the outer map's keys, and the index that rows use.
     */
    private ArrayList<String> categoryNames = new ArrayList<>();
    /**
     * Snapshot of the names at construction; updateCategories leaves it unchanged.
     */
    private ArrayList<String> originalNames = new ArrayList<>();
    private TreeMap<String, TreeMap<String, ArrayList<Podcast>>> subcategories;
    private final PlayerHost host;
    private Drawable placeholder;
    /**
     * Set by onCreateViewHolder just before each holder is built, and read in the holder
     * constructor.
     */
    private Integer layoutRes;
    public static final Integer ICON_GRID_THRESHOLD = 4;

    public class PodcastSubcategoryViewHolder extends RecyclerView.ViewHolder {
        final View view;
        final AppCompatImageView thumbnail;
        final AppCompatTextView title;
        String categoryName;

        PodcastSubcategoryViewHolder(View root) {
            super(root);

            view = root;

            thumbnail = (AppCompatImageView) view.findViewById(R.id.podcast_category_thumbnail_imageview);
            title = (AppCompatTextView) view.findViewById(R.id.podcast_category_title_textview);
            // Only the primary layout takes tabTextColor; the second layout keeps the colour set
            // in its XML.
            if (layoutRes == R.layout.fragment_podcast_category_item) {
                title.setTextColor(MainActivity.tabTextColor);
            }
        }

        void bind(String category) {
            this.categoryName = category;
            String url = null;

            // The first subcategory is the lowest key of the inner TreeMap, and the thumbnail
            // comes from the first podcast in its list. The URL falls back from
            // subcategoryThumbnailUrl to categoryThumbnailUrl to imageUrl, each time the previous
            // one is "". For example, sub "" with cat "c.png" gives "c.png". The inner list must
            // be non-empty, and every URL up to the one chosen must be non-null.
            if (( subcategories.get(category) != null ) && ( ! subcategories.get(category).isEmpty() )) {
                String firstCategory = (String) subcategories.get(category).keySet().toArray()[0];
                url = subcategories.get(category).get(firstCategory).get(0).subcategoryThumbnailUrl;
                if (url.equals("")) url = subcategories.get(category).get(firstCategory).get(0).categoryThumbnailUrl;
                if (url.equals("")) url = subcategories.get(category).get(firstCategory).get(0).imageUrl;
            }
            // a non-empty dummy path lets the load fail over to the error drawable
            String finalUrl = url == null || TextUtils.isEmpty(url) ? "asd" : url;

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
    public PodcastSubcategoryAdapter(TreeMap<String, TreeMap<String, ArrayList<Podcast>>> subcategories, PlayerHost host) {
        this.subcategories = subcategories;
        this.categoryNames.addAll(subcategories.keySet());
        this.host = host;
        this.originalNames.addAll(categoryNames);

        // For example, 4 or more names give the launcher icon, while 3 give the station's
        // placeholder bitmap, or its logo when there is no placeholder.
        if (categoryNames.size() >= ICON_GRID_THRESHOLD) {
            placeholder = ((MainActivity) host).getResources().getDrawable(R.mipmap.ic_launcher);
        } else {
            Bitmap defaultThumb = RadioTelveniaApplication.getRadioResult().getPlaceholderBitmap();
            if (null == defaultThumb) defaultThumb = RadioTelveniaApplication.getRadioResult().getLogo();
            placeholder = new BitmapDrawable(((MainActivity) host).getResources(), defaultThumb);
        }
    }

    /**
     * placeholder and originalNames are kept from construction. The next holders created pick
     * their layout from the new count.
     */
    public void updateCategories(TreeMap<String, TreeMap<String, ArrayList<Podcast>>> subcategories) {
        this.subcategories = subcategories;
        categoryNames = new ArrayList<>(subcategories.keySet());

        notifyDataSetChanged();
    }

    @Override
    public PodcastSubcategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Decided per holder from the current count. With 4 or more names the primary layout is
        // used unless the station sets useSecondaryCategoryLayout, and fewer names always get the
        // second layout. getPodcastStation() must be non-null here.
        Station station = RadioTelveniaApplication.getRadioResult().getPodcastStation();
        layoutRes = categoryNames.size() >= ICON_GRID_THRESHOLD && ! station.useSecondaryCategoryLayout ? R.layout.fragment_podcast_category_item : R.layout.fragment_podcast_category_item_2;

        View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new PodcastSubcategoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PodcastSubcategoryViewHolder holder, final int position) {
        // The name is fixed at bind time, but it is looked up in whichever map subcategories holds
        // when the tap happens.
        final String categoryName = categoryNames.get(position);
        holder.bind(categoryName);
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

                        // Passes only the inner map for the tapped name, which is null if that
                        // name is not in the current map.
                        PodcastCategoryFragment detail = PodcastCategoryFragment.newInstance(subcategories.get(categoryName));
                        String tag = PodcastCategoryFragment.TAG;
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
