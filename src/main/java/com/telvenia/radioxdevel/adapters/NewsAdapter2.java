/*
 * Feeds a RecyclerView of news cards from a list of NewsItem2 objects supplied by the caller.
 * onCreateViewHolder inflates each card, and NewsViewHolder caches the card's child views.
 * onBindViewHolder passes the item at a position to bind, which loads the image through Picasso
 * and shows or hides the play icon and the title. It then attaches a click handler. A tap on an
 * item whose videoUrl is a YouTube embed link stops playback in the play tab and, a quarter second
 * later, asks the host to open that link.
 */
package com.telvenia.radioxdevel.adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.PlayerHost;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.models.NewsItem2;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.utils.ImageUtils;
import com.telvenia.teleromauno.R;

import java.util.ArrayList;

public class NewsAdapter2 extends RecyclerView.Adapter<NewsAdapter2.NewsViewHolder> {

    /**
     * This is the caller's own list object, so getItemCount and the click handler see any later
     * change the caller makes to it.
     */
    private final ArrayList<NewsItem2> newsItems;
    private final PlayerHost activity;
    private Drawable placeholderDrawable;
    private ArrayList<NewsItem2> items = new ArrayList<>();

    public NewsAdapter2(ArrayList<NewsItem2> items, PlayerHost host) {

        newsItems = items;
        activity = host;

        this.items.addAll(items);

        // The error image for every card is built once here. It is the station placeholder bitmap,
        // or the station logo when no placeholder is set. The host is cast to MainActivity to get
        // its resources, so any other PlayerHost makes this constructor throw a
        // ClassCastException.
        Bitmap bitmap = RadioTelveniaApplication.getRadioResult().getPlaceholderBitmap();
        if(bitmap == null) {
            bitmap = RadioTelveniaApplication.getRadioResult().getLogo();
        }
        placeholderDrawable = new BitmapDrawable(((MainActivity) activity).getResources(), bitmap);

    }

    @Override
    public int getItemCount() {
        return newsItems.size();
    }

    @Override
    public void onBindViewHolder(final NewsViewHolder holder, final int position) {

        holder.bind(newsItems.get(position), position);

        // The listener reads the position captured at bind time, not the holder's current adapter
        // position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(activity == null)
                    return;

                // Only URLs containing youtube.com/embed/ open anything; an empty URL or any other
                // URL makes the tap do nothing. The URL is lowercased first, so a path written as
                // YouTube.com/embed/ also matches.
                String url = newsItems.get(position).videoUrl;

                if(!TextUtils.isEmpty(url)) {
                    if(url.toLowerCase().contains("youtube.com/embed/")) {
                        // Music and the video player in the play tab are stopped before the link
                        // opens. When that fragment is absent, the link still opens.
                        PlayFragment fragment = (PlayFragment) activity.getFragmentAt(MainActivity.playTabId);
                        if(fragment != null) {
                            fragment.stopMusic();
                            fragment.stopVideoPlayer();
                            PlayVideoActivity.ignore(false);
                        }
                        RadioTelveniaApplication.logFirebaseEvent("PODCAST_video_play");
                        // openLink runs 250 ms later through a Handler on this thread, after the
                        // stop calls above have been made.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activity.openLink(url);
                            }
                        }, 250);
                    }
                }

            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

    }


    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_news_item, parent, false);
        return new NewsViewHolder(view);
    }

    /**
     * Looks up the card's child views once per inflated layout, so bind only has to set their
     * content.
     */
    public class NewsViewHolder extends RecyclerView.ViewHolder {

        final AppCompatImageView imageView;
        final AppCompatImageView playIcon;

        final AppCompatTextView darkLayer;

        /**
         * Holds the same view as the inherited itemView field, which this field hides.
         */
        final View itemView;

        final LinearLayout titleLayout;
        final AppCompatTextView dateView;
        final AppCompatTextView titleView;

        NewsItem2 item;

        NewsViewHolder(View view) {
            super(view);
            itemView = view;

            imageView = (AppCompatImageView) view.findViewById(R.id.news_img_imageview);
            playIcon = (AppCompatImageView) view.findViewById(R.id.news_item_play_imageview);

            darkLayer = (AppCompatTextView) view.findViewById(R.id.news_dark_layer);

            titleLayout = (LinearLayout) view.findViewById(R.id.news_item_title_layout);
            dateView = (AppCompatTextView) view.findViewById(R.id.news_pub_date_textview);
            titleView = (AppCompatTextView) view.findViewById(R.id.news_title_textview);

            // The title colour is read from the static MainActivity.tabTextColor when the holder
            // is created, not on each bind.
            titleView.setTextColor(MainActivity.tabTextColor);
        }

        void bind(NewsItem2 item, int position) {

            this.item = item;
            String url = item.imageUrl;

            // Picasso's load rejects an empty path, so a null or empty imageUrl is replaced with a
            // non-empty string before the request is built.
            if(TextUtils.isEmpty(url))
                url = "asd";

            RequestCreator requestCreator = Picasso.with(itemView.getContext()).load(url);

            requestCreator.transform(ImageUtils.getImageTransformation());

            // The grey drawable shows while the image loads; the constructor's placeholderDrawable
            // shows if the load fails.
            requestCreator.placeholder(R.drawable.grey_background);
            requestCreator.error(placeholderDrawable);

            requestCreator.into(imageView);

            playIcon.setVisibility(TextUtils.isEmpty(item.videoUrl) ? View.GONE : View.VISIBLE);

            // The date is always hidden and the dark layer always shown, whatever the item holds.
            // The title layout is shown only for a non-empty title, and it is set on every bind,
            // so a reused card never keeps an earlier title visible.
            dateView.setVisibility(View.GONE);
            darkLayer.setVisibility(View.VISIBLE);

            String title = item.title;
            if(!TextUtils.isEmpty(title)) {

                titleView.setText(title);
                titleLayout.setVisibility(View.VISIBLE);

            } else {

                titleLayout.setVisibility(View.GONE);

            }

        }

        @Override
        public String toString() {
            return super.toString() + " '" + item.title + "'";
        }
    }
}
