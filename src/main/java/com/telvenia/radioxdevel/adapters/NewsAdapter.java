/*
 * Binds NewsItem rows with a cover image, a date, an optional category and a title, and routes a
 * tap to the news pager, to openLink for a YouTube embed, or to openLink for the item's link.
 * sourceId "event" changes the layout that is inflated and makes the row show eventDate and a
 * category badge instead of a formatted pubDate. A placeholder drawable is built once in the
 * constructor and used as Picasso's error image for every row. Cover urls come from
 * NewsCategoryAdapter.getCoverUrl, so the two adapters pick their thumbnails the same way.
 */
package com.telvenia.radioxdevel.adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import org.apache.commons.lang3.StringUtils;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.PlayerHost;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.models.NewsItem;
import com.telvenia.radioxdevel.fragments.NewsPagerFragment;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.utils.ImageUtils;
import com.telvenia.teleromauno.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * News rows. A tap opens the pager, passes a YouTube embed url to openLink, or shows the item's
 * link.
 */
public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {

        /**
         * Log tag used by the date parse error log and by the cover url debug log.
         */
        private static final String TAG = "i";
        private ArrayList<NewsItem> items;
        private final PlayerHost navigator;
        private ArrayList<NewsItem> visibleItems = new ArrayList<>();
        private String sourceId;
        private Drawable placeholderDrawable;

        /**
         * psourceId may be null. It is normalised to "" so the later equals and equalsIgnoreCase
         * calls on sourceId cannot throw.
         */
        public NewsAdapter(ArrayList<NewsItem> pitems, PlayerHost host, String psourceId) {
            items = pitems;
            navigator = host;
            sourceId = psourceId;
            if(sourceId == null) {
                sourceId = "";
            }
            visibleItems.addAll(items);
            // Uses the station's placeholder bitmap when one exists, and falls back to its logo
            // otherwise.
            Bitmap placeholderImg = RadioTelveniaApplication.getRadioResult().getPlaceholderBitmap();
            if(placeholderImg == null) {
                placeholderImg = RadioTelveniaApplication.getRadioResult().getLogo();
            }
            // host must be a MainActivity, or this cast throws.
            placeholderDrawable = new BitmapDrawable(((MainActivity)host).getResources(), placeholderImg);
        }

        @Override
        public void onBindViewHolder(final NewsViewHolder holder, final int position) {
            // Binding fills the holder before the click listener is attached. The listener reads
            // holder.item when the tap happens.
            holder.bind(items.get(position));
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                if(navigator != null) {
                    RadioTelveniaApplication.logFirebaseEvent("NEWS_display_details");
                    NewsItem newsItem = holder.item;
                    final String videoUrl = newsItem.videoUrl;
                    final String textHref = newsItem.link;

                    // When the pager is enabled it takes priority over video and link handling.
                    // The pager gets the whole items list and the tapped position.
                    if (MainActivity.isNewsPagerEnabled()) {
                        navigator.showFragment(NewsPagerFragment.newInstance(items, position, -1, "", sourceId));
                    } else if (!TextUtils.isEmpty(videoUrl) && videoUrl.toLowerCase().contains("youtube.com/embed/")) {
                        // Music and any video in the play tab are stopped before the embed opens.
                        // If the play tab fragment is not present, this step is skipped.
                        PlayFragment playFragment = (PlayFragment)navigator.getFragmentAt(MainActivity.playTabId);
                        if(playFragment != null) {
                            playFragment.stopMusic();
                            playFragment.stopVideoPlayer();
                            PlayVideoActivity.ignore(false);
                        }
                        // openLink runs 250 ms later on the handler's looper, after the stop calls
                        // have been issued.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                navigator.openLink(videoUrl);
                            }
                        }, 250);
                    } else {
                        // A null value, the literal text "null" and "" all count as no link, so
                        // the tap then does nothing.
                        if (textHref != null && !textHref.equals("null") && !textHref.equals("")) {
                            navigator.openLink(textHref);
                        }
                    }
                }
                }});
        }

        @Override
        public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Event sources inflate the second item layout. This layout holds the category badge
            // that bind fills.
            int layoutResId = sourceId.equalsIgnoreCase("event") ? R.layout.fragment_news_item_2 : R.layout.fragment_news_item;
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(layoutResId, parent, false);
            return new NewsViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void replaceItems(ArrayList<NewsItem> pitems) {
            visibleItems.clear();
            visibleItems.addAll(pitems);
            items = pitems;
            notifyDataSetChanged();
        }

        public class NewsViewHolder extends RecyclerView.ViewHolder {
            final View rootView;
            final AppCompatImageView imageView;
            final AppCompatTextView titleView;
            final AppCompatTextView dateView;
            final AppCompatTextView categoryView;
            final AppCompatImageView playIconView;
            final AppCompatTextView focusLayer;

            NewsItem item;

            NewsViewHolder(View view) {
                super(view);
                rootView = view;
                imageView = (AppCompatImageView) view.findViewById(R.id.news_img_imageview);
                playIconView = (AppCompatImageView) view.findViewById(R.id.news_item_play_imageview);
                dateView = (AppCompatTextView) view.findViewById(R.id.news_pub_date_textview);
                titleView = (AppCompatTextView) view.findViewById(R.id.news_title_textview);
                focusLayer = (AppCompatTextView) view.findViewById(R.id.news_focus_layer);
                categoryView = (AppCompatTextView) view.findViewById(R.id.news_category_textview);

                // The focus highlight only applies on television. Elsewhere the listener does
                // nothing.
                view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(MainActivity.isTelevision()) {
                            // Resource 0 clears the background when focus leaves the row.
                            focusLayer.setBackgroundResource(hasFocus ? R.drawable.focus_background : 0);
                        }
                    }
                });
            }

            /**
             * Parses an RSS style date such as "EEE, dd MMM yyyy hh:mm:ss" followed by a zone,
             * using the US locale. It then reformats the date as a full weekday, day, month name
             * and year. The output uses the default locale. If parsing fails, the input string is
             * returned unchanged apart from capitalisation.
             */
            private String formatPubDate (String pubDate) {
                String pattern = "EEE, dd MMM yyyy hh:mm:ss ";
                // A GMT or PDT name needs the zone name letter z. Anything else is read with Z as
                // a numeric offset such as +0000.
                if(! (pubDate.contains("GMT") || pubDate.contains("PDT"))) {
                    pattern += "Z";
                } else {
                    pattern += "z";
                }
                SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
                try {
                    Date date = sdf.parse(pubDate);
                    pubDate = new SimpleDateFormat("EEEE d MMMM yyyy").format(date);
                } catch (ParseException e) {
                    Log.e(TAG, e.toString());
                }
                // Capitalises only the first character, for example "martes 5 marzo" becomes
                // "Martes 5 marzo".
                return StringUtils.capitalize(pubDate);
            }

            void bind(NewsItem item) {
                this.item = item;

                // The cover is a YouTube thumbnail when videoUrl holds an embed id, and the item's
                // imageUrl otherwise.
                String imgUrl = NewsCategoryAdapter.getCoverUrl(item);
                Log.d(TAG, "getNewsCoverUrl " + imgUrl);
                // Picasso's load rejects an empty path, so a non-empty value that cannot load is
                // passed instead. Picasso then shows placeholderDrawable through error.
                if(TextUtils.isEmpty(imgUrl))
                    imgUrl = "asd"; //load default  placeholder

                RequestCreator request = Picasso.with(rootView.getContext()).load(imgUrl);
                // grey_background shows while the image loads. placeholderDrawable replaces it if
                // the load fails.
                request.transform(ImageUtils.getImageTransformation());
                request.placeholder(R.drawable.grey_background);
                request.error(placeholderDrawable);
                request.into(imageView);

                // The play icon may be absent from a layout, so it is only touched when found. It
                // shows only when the item has a videoUrl.
                if(playIconView != null)
                    playIconView.setVisibility(TextUtils.isEmpty(item.videoUrl) ? View.GONE : View.VISIBLE);
                // Visibility is reset on every bind because a recycled row may have hidden the
                // date earlier.
                dateView.setVisibility(View.VISIBLE);
                // This is an exact, case-sensitive check against "event". The layout choice in
                // onCreateViewHolder ignores case.
                if(!sourceId.equals("event")) {
                    if (!TextUtils.isEmpty(item.pubDate)) {
                        this.dateView.setText(formatPubDate(item.pubDate));
                    } else {
                        dateView.setVisibility(View.GONE);
                    }
                } else {
                    if(TextUtils.isEmpty(item.eventDate))
                        this.dateView.setVisibility(View.GONE);
                    else {
                        this.dateView.setText(item.eventDate);
                    }

                    categoryView.setVisibility(View.VISIBLE);
                    if(!TextUtils.isEmpty(item.categoryJson)) {
                        // Takes the text between "content":" and ","rel": in the raw category
                        // JSON. For example, {"content":"musica","rel":...} gives "musica".
                        String categoryName = StringUtils.substringBetween(item.categoryJson, "\"content\":\"", "\",\"rel\":");
                        categoryView.setText(categoryName);
                        // Rows in the "musica" category, in any letter case, get the meter
                        // colours. Every other category gets the tab bar and accent colours.
                        if(categoryName.equalsIgnoreCase("musica")) {
                            categoryView.setTextColor(MainActivity.meterBarColor);
                            categoryView.setBackgroundColor(MainActivity.meterTintColor);
                        } else {
                            categoryView.setTextColor(MainActivity.tvTabBarColor);
                            categoryView.setBackgroundColor(MainActivity.accentColor);
                        }
                    } else {
                        categoryView.setVisibility(View.GONE);
                    }
                }
                // As with the date, the title is made visible again before it is possibly hidden,
                // so recycled rows stay correct.
                titleView.setVisibility(View.VISIBLE);
                if(TextUtils.isEmpty(item.title))
                    titleView.setVisibility(View.GONE);
                else
                    titleView.setText(item.title);
            }

            @Override
            public String toString() {
                // Reads item, so it is valid only after bind.
                return super.toString() + " '" + item.title + "'";
            }
        }
}
