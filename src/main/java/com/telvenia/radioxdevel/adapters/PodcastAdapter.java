package com.telvenia.radioxdevel.adapters;

import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import c.c.a.t;
import c.c.a.x;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.PlayerHost;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.models.Podcast;
import com.telvenia.radioxdevel.fragments.MenuWrapperFragment;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.fragments.PodcastDetailsFragment;
import com.telvenia.radioxdevel.fragments.PodcastListFragment2;
import com.telvenia.radioxdevel.utils.ImageUtils;
import com.telvenia.teleromauno.R;

import java.util.ArrayList;

/**
 * Lists podcasts. A tap plays an episode, starts a video, shows a video link or opens a details or
 * child list in the menu tab. Count, binding and clicks all read items.
 */
public class PodcastAdapter extends RecyclerView.Adapter<PodcastAdapter.PodcastViewHolder> {

    private final ArrayList<Podcast> items;
    private ArrayList<Podcast> visibleItems = new ArrayList<>();
    private final PlayerHost navigator;
    /**
     * Process-wide flag. Any construction sets it, and this class never clears it.
     */
    public static boolean initialized = false;

    public PodcastAdapter(ArrayList<Podcast> pitems, PlayerHost mainActivity) {
        items = pitems;
        navigator = mainActivity;
        visibleItems.addAll(items);
        initialized = true;
    }

    /**
     * Stops music and the video player before the video screen starts. The play fragment may be
     * null, and the video still starts.
     */
    private void playVideo(Podcast podcast) {
        PlayFragment playFragment = (PlayFragment)MainActivity.getInstance().getFragmentAt(MainActivity.playTabId);
        if(playFragment != null) {
            playFragment.stopMusic();
            playFragment.stopVideoPlayer();
        }
        // Handler() binds to the calling thread's looper. Since this is reached from a click, the
        // launch runs on the main thread 250 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PlayVideoActivity.start(MainActivity.getInstance(), podcast.url, null);

            }
        }, 250);
    }

    /**
     * Precondition: the play tab fragment exists. Unlike playVideo, it is used here without a null
     * check.
     */
    private void playEpisode(Podcast podcast) {
        PlayFragment playFragment = (PlayFragment)MainActivity.getInstance().getFragmentAt(MainActivity.playTabId);
        playFragment.stopMusic();
        playFragment.pendingPlay = true;

        // The lock is only probed: if it is free it is taken and released at once, so nothing is
        // held during the delay. If it is held elsewhere, the switch waits 1100 ms; otherwise it
        // runs with 0 ms delay.
        long time = 1100;
        if(playFragment.progressLock.tryLock()){
            time = 0;
            playFragment.progressLock.unlock();
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The podcast becomes the app-wide radioConfig before the play tab is selected and
                // playback is paused.
                RadioTelveniaApplication.radioConfig = podcast;
                navigator.setSelectedTab(MainActivity.playTabId);
                navigator.pausePlayback();
            }
        }, time);
    }

    @Override
    public PodcastViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_podcast_item, parent, false);
        return new PodcastViewHolder(view);
    }

    /**
     * Refills visibleItems and rebinds every row. It does not change items, which count and
     * binding read.
     */
    public void replaceItems(ArrayList<Podcast> pitems) {
        visibleItems.clear();
        visibleItems.addAll(pitems);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final PodcastViewHolder holder, final int position) {
        holder.bind(items.get(position));
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            if(navigator != null) {
                final Podcast podcast = items.get(position);
                FragmentTransaction transaction;
                Fragment fragment;
                String tag;


                // Routing: a url with empty parentId plays directly, as video or audio by
                // contentType. A url with a parent opens details. No url and no children may show
                // videoUrl. No url with children opens the child list. parentId and contentType
                // must be non-null here.
                if (!TextUtils.isEmpty(podcast.url)) {
                    RadioTelveniaApplication.logFirebaseEvent("PODCAST_display_details");
                    if(podcast.parentId.equals("")) {
                        if(podcast.contentType.contains("video")) {
                            playVideo(podcast);
                        } else {
                            // The details fragment's shared list is set to this whole list before
                            // the episode plays.
                            PodcastDetailsFragment.podcasts = items;
                            playEpisode(podcast);
                        }
                        return;
                    } else {
                        MenuWrapperFragment menuWrapper = (MenuWrapperFragment) navigator.getFragmentAt(MainActivity.menuTabId);
                        transaction = menuWrapper.s().m();
                        fragment = PodcastDetailsFragment.newInstance(items, position);
                        tag = PodcastDetailsFragment.TAG;
                    }
                } else {
                    if( podcast.getChildren().isEmpty())
                    {
                        if (TextUtils.isEmpty(podcast.url) && !TextUtils.isEmpty(podcast.videoUrl)) {
                            RadioTelveniaApplication.logFirebaseEvent("PODCAST_video_display_details");
                            // The literal text "null" counts as no video, the same as an empty
                            // string.
                            if(!podcast.videoUrl.equals("") && !podcast.videoUrl.equals("null")) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        navigator.showMessage(podcast.videoUrl);
                                    }
                                }, 250);
                            }
                        }
                        return;
                    } else {
                        RadioTelveniaApplication.logFirebaseEvent("PODCAST_video_display_details");
                        MenuWrapperFragment menuWrapper = (MenuWrapperFragment) navigator.getFragmentAt(MainActivity.menuTabId);

                        transaction = menuWrapper.s().m();
                        fragment = PodcastListFragment2.newInstance(items, position);
                        tag = PodcastListFragment2.TAG;
                    }
                }
                // Only the two push branches reach here, and both assign transaction, fragment and
                // tag.
                transaction.o(R.id.menu_wrapper_anchor, fragment, tag);
                transaction.f(tag);
                transaction.h();

            }
            }});
        // Returning false leaves the long press unconsumed.
        holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
    }


    public class PodcastViewHolder extends RecyclerView.ViewHolder {
        final View rootView;
        final AppCompatImageView thumbnailView;
        final AppCompatTextView titleView;
        final AppCompatTextView contentView;
        Podcast item;

        PodcastViewHolder(View view) {
            super(view);
            rootView = view;
            thumbnailView = (AppCompatImageView) view.findViewById(R.id.podcast_thumbnail_imageview);
            titleView = (AppCompatTextView) view.findViewById(R.id.podcast_title_textview);
            contentView = (AppCompatTextView) view.findViewById(R.id.podcast_content_textview);
            titleView.setTextColor(MainActivity.tabTextColor);
            contentView.setTextColor(MainActivity.tabTextColor);
        }

        /**
         * imageUrl must be non-null, because equals is called on it.
         */
        void bind(Podcast item) {
            this.item = item;
            String imgUrl = item.imageUrl;
            if(imgUrl.equals("")) {
                imgUrl = "asd"; //load default  placeholder
            }
            x request = t.p(rootView.getContext()).k(imgUrl);
            request.l(ImageUtils.getRequestOptions());
            request.i(R.drawable.grey_background);
            request.b(R.mipmap.ic_launcher);
            request.f(thumbnailView);
            titleView.setText(item.title);
            if (TextUtils.isEmpty(item.description)) {
                contentView.setVisibility(View.GONE);
            } else {
                // Set back to VISIBLE because a recycled holder may have been hidden by an earlier
                // item.
                contentView.setVisibility(View.VISIBLE);
                contentView.setText(item.description);
            }
        }

        @Override
        public String toString() {
            // Reads item, so it throws if called before the first bind.
            return super.toString() + " '" + item.title + "'";
        }
    }
}
