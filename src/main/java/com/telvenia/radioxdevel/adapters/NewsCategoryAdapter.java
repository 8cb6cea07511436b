/*
 * Lists news categories taken from a TreeMap of category name to items, one row per key in sorted
 * order, each with a cover image and the category name. A tap opens the news pager for a category
 * with at most one item when the pager is enabled. Otherwise it pushes a NewsListFragment into the
 * menu tab's child fragment manager. The static getCoverUrl and getCategoryCoverUrl work out
 * thumbnails: a YouTube embed id gives an i.ytimg.com hqdefault image, and otherwise the item's
 * imageUrl is used. updateCategories swaps the map on the main thread and redraws.
 */
package com.telvenia.radioxdevel.adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayerHost;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.models.NewsItem;
import com.telvenia.radioxdevel.fragments.MenuWrapperFragment;
import com.telvenia.radioxdevel.fragments.NewsListFragment;
import com.telvenia.radioxdevel.fragments.NewsPagerFragment;
import com.telvenia.radioxdevel.utils.ImageUtils;
import com.telvenia.teleromauno.R;

import java.util.ArrayList;
import java.util.TreeMap;

public class NewsCategoryAdapter extends RecyclerView.Adapter<NewsCategoryAdapter.CategoryViewHolder> {

    /**
     * A TreeMap, so the key order is sorted and the same wherever it is read. Both binding and
     * NewsListFragment rely on that order through the position.
     */
    private TreeMap<String, ArrayList<NewsItem>> newsByCategory;
    /**
     * The key list that getItemCount and the row titles read.
     */
    private ArrayList<String> categoryKeys = new ArrayList<>();
    private final PlayerHost navigator;
    private ArrayList<String> visibleKeys = new ArrayList<>();
    private String sourceId;
    private Drawable placeholderDrawable;

    public NewsCategoryAdapter(TreeMap<String, ArrayList<NewsItem>> pitems, PlayerHost host, String psourceId) {
        newsByCategory = pitems;
        categoryKeys.addAll(pitems.keySet());
        navigator = host;
        visibleKeys.addAll(categoryKeys);
        sourceId = psourceId;
        // Falls back to the placeholder bitmap when no station bitmap exists. host must be
        // a MainActivity, or the cast throws.
        Bitmap placeholderImg = RadioTelveniaApplication.getRadioResult().getPlaceholderBitmap();
        if(placeholderImg == null) {
            placeholderImg = RadioTelveniaApplication.getRadioResult().getLogo();
        }
        placeholderDrawable = new BitmapDrawable(((MainActivity)host).getResources(), placeholderImg);
    }

    public static String getCoverUrl(NewsItem item) {
        String imgUrl = "";
        if(!TextUtils.isEmpty(item.videoUrl)) {
            String videoId = NewsCategoryAdapter.extractVideoId(item.videoUrl);
            if(videoId == null || TextUtils.isEmpty(videoId)) {
                if(!TextUtils.isEmpty(item.imageUrl))
                    imgUrl = item.imageUrl;
            } else {
                imgUrl = "https://i.ytimg.com/vi/" + videoId + "/hqdefault.jpg";
            }
        } else {
            if(!TextUtils.isEmpty(item.imageUrl))
                imgUrl = item.imageUrl;
        }
        return imgUrl;
    }

    /**
     * When skipEmpty is true, returns the first non-empty cover in the list, or "". When false,
     * only the first item is used, and an empty list throws.
     */
    static String getCategoryCoverUrl(ArrayList<NewsItem> newsItems, Boolean skipEmpty) {
        if (skipEmpty.booleanValue()) {
            for (NewsItem newsItem : newsItems) {
                String newsCoverUrl = getCoverUrl(newsItem);
                if (!TextUtils.isEmpty(newsCoverUrl)) {
                    return newsCoverUrl;
                }
            }
            return "";
        }
        return getCoverUrl(newsItems.get(0));
    }

    /**
     * Keeps what follows "youtube.com/embed/", with or without www, up to a query string or
     * fragment: "embed/abc?rel=0" gives "abc". Without the marker it returns null, so the item's
     * image is used.
     */
    private static String extractVideoId(String url) {
        int start = url.indexOf("youtube.com/embed/");
        if (start < 0) return null;
        // 18 is the length of "youtube.com/embed/", so the substring starts just after the marker.
        url = url.substring(start + 18, url.length());
        // split always returns at least one element, so index 0 is safe even when there is no ? or
        // #.
        url = url.split("[?#]")[0];
        return url;
    }

    /**
     * The map and key list are swapped inside a post to the main looper, so the adapter's data
     * changes and notifyDataSetChanged run on the UI thread, whichever thread calls this.
     */
    public void updateCategories(final TreeMap<String, ArrayList<NewsItem>> pitems) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                newsByCategory = pitems;
                categoryKeys = new ArrayList<>(pitems.keySet());
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onBindViewHolder(final CategoryViewHolder holder, final int position) {
        // The key at a position is looked up from the map's sorted key set, the same order used
        // for categoryKeys.
        Object[] keys = newsByCategory.keySet().toArray();
        String category = (String)keys[position];
        final ArrayList<NewsItem> categoryItems = newsByCategory.get(category);
        holder.bind(categoryKeys.get(position));
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // A category with at most one item skips the list screen and opens the pager at index
            // 0, but only when the pager is enabled.
            if(categoryItems != null && categoryItems.size() <= 1 && MainActivity.isNewsPagerEnabled()) {
                navigator.showFragment(NewsPagerFragment.newInstance(categoryItems, 0, -1, "", sourceId));
            } else if(navigator != null) {
                FragmentTransaction transaction;
                Fragment fragment;
                String tag;

                // If the menu tab fragment is not found, the tap does nothing.
                MenuWrapperFragment menuWrapper = (MenuWrapperFragment) navigator.getFragmentAt(MainActivity.menuTabId);
                if(menuWrapper != null) {
                    transaction = menuWrapper.getChildFragmentManager().beginTransaction();

                    // The fragment gets the whole map and the position, and it picks the category
                    // itself.
                    fragment = NewsListFragment.newInstance(newsByCategory, position, sourceId);
                    tag = NewsListFragment.TAG;

                    // The list replaces what is shown in the menu anchor. It is added to the back
                    // stack under its tag, so back returns to the categories.
                    transaction.replace(R.id.menu_wrapper_anchor, fragment, tag);
                    transaction.addToBackStack(tag);
                    transaction.commit();
                }
            }
            }});
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_news_category_item, parent, false);
        return new CategoryViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return categoryKeys.size();
    }


    public class CategoryViewHolder extends RecyclerView.ViewHolder {
        final View rootView;
        final AppCompatImageView imageView;
        final AppCompatTextView titleView;
        String categoryName;

        CategoryViewHolder(View view) {
            super(view);
            rootView = view;
            imageView = (AppCompatImageView) view.findViewById(R.id.news_category_thumbnail_imageview);
            titleView = (AppCompatTextView) view.findViewById(R.id.news_category_title_textview);
            titleView.setTextColor(MainActivity.tabTextColor);
            // On television the thumbnail fills the row width and the row is stacked vertically.
            if(MainActivity.isTelevision()) {
                View itemThumbLayout = view.findViewById(R.id.item_thumbnail_layout);
                itemThumbLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                LinearLayout itemLayout = (LinearLayout) view.findViewById(R.id.item_layout);
                itemLayout.setOrientation(LinearLayout.VERTICAL);
            }
        }

        void bind(String category) {
            categoryName = category;
            // skipEmpty is true, so the first item with a usable cover supplies the image. An
            // empty list gives "" rather than throwing.
            String imgUrl = getCategoryCoverUrl(newsByCategory.get(category), true);

            // A non-empty value that cannot load stands in for an empty path, so the error
            // drawable is shown.
            if(TextUtils.isEmpty(imgUrl))
                imgUrl = "asd"; //load default  placeholder

            RequestCreator request = Picasso.with(rootView.getContext()).load(imgUrl);
            request.transform(ImageUtils.getImageTransformation());
            request.placeholder(R.drawable.grey_background);
            request.error(placeholderDrawable);
            request.into(imageView);

            titleView.setText(category);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + categoryName + "'";
        }
    }
}
