/*
 * Binds Podcast rows with a thumbnail, a title and an optional description, and routes a tap by
 * mediaUrl, category, mediaType and videos. Standalone items start playback: video through
 * PlayVideoActivity, audio through the play tab. Items with a category open
 * PodcastDetailsFragment, and items with videos open PodcastListFragment2. Both of these are
 * pushed onto the menu tab's child back stack. Playback first stops the play tab's music, then
 * does the real work in a posted Runnable, so the switch happens after the stop. Audio playback
 * shares state through the static RadioTelveniaApplication.playingPodcast and
 * PodcastDetailsFragment.podcasts.
 */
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

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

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

public class PodcastAdapter extends RecyclerView.Adapter<PodcastAdapter.PodcastViewHolder> {

    private ArrayList<Podcast> items;
    private ArrayList<Podcast> visibleItems = new ArrayList<>();
    private final PlayerHost navigator;
    /**
     * A process-wide flag that becomes true once any PodcastAdapter has been constructed. Nothing
     * here resets it.
     */
    public static boolean initialized = false;

    public PodcastAdapter(ArrayList<Podcast> pitems, PlayerHost mainActivity) {
        items = pitems;
        navigator = mainActivity;
        visibleItems.addAll(items);
        initialized = true;
    }

    /**
     * Stops play tab audio and video if that tab exists. After 250 ms it starts PlayVideoActivity
     * with the podcast's mediaUrl.
     */
    private void playVideo(Podcast podcast) {
        PlayFragment playFragment = (PlayFragment)MainActivity.getInstance().getFragmentAt(MainActivity.playTabId);
        if(playFragment != null) {
            playFragment.stopMusic();
            playFragment.stopVideoPlayer();
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PlayVideoActivity.start(MainActivity.getInstance(), podcast.mediaUrl, null);

            }
        }, 250);
    }

    /**
     * Prepares the play tab to start playback on resume. It then hands the podcast over and
     * switches tabs after a delay that depends on progressLock.
     */
    private void playEpisode(Podcast podcast) {
        PlayFragment playFragment = (PlayFragment)MainActivity.getInstance().getFragmentAt(MainActivity.playTabId);
        playFragment.stopMusic();
        playFragment.autoPlayOnResume = true;

        // If progressLock can be taken at once, it is released straight away and the switch runs
        // with no delay. If the lock is busy, the switch waits 1100 ms.
        long time = 1100;
        if(playFragment.progressLock.tryLock()){
            time = 0;
            playFragment.progressLock.unlock();
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The podcast becomes the app-wide playingPodcast before the play tab is selected and
                // the pages are reloaded.
                RadioTelveniaApplication.playingPodcast = podcast;
                // Selecting the play tab and reloading the pages lets the play tab pick up
                // playingPodcast.
                navigator.setSelectedTab(MainActivity.playTabId);
                navigator.reloadPages();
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
     * Refills visibleItems, makes pitems the items that count, binding and clicks read, and
     * rebinds every row.
     */
    public void replaceItems(ArrayList<Podcast> pitems) {
        visibleItems.clear();
        visibleItems.addAll(pitems);
        items = pitems;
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
            // The podcast is read from items at the position captured when the row was bound.
            if(navigator != null) {
                final Podcast podcast = items.get(position);
                FragmentTransaction transaction;
                Fragment fragment;
                String tag;


                // Routing: a url with empty category plays directly, as video or audio by
                // mediaType. A url with a parent opens details. No url and no videos may show
                // videoUrl. No url with videos opens the video list. category and mediaType
                // must be non-null here.
                if (!TextUtils.isEmpty(podcast.mediaUrl)) {
                    RadioTelveniaApplication.logFirebaseEvent("PODCAST_display_details");
                    // An empty category marks a standalone episode. It plays directly and returns
                    // before the fragment transaction.
                    if(podcast.category.equals("")) {
                        if(podcast.mediaType.contains("video")) {
                            playVideo(podcast);
                        } else {
                            // The whole list is shared through this static, so the play tab can
                            // see the episodes around the one that plays.
                            PodcastDetailsFragment.podcasts = items;
                            playEpisode(podcast);
                        }
                        return;
                    } else {
                        // A podcast with a category and a mediaUrl opens the details screen, which
                        // gets the whole list and the position.
                        MenuWrapperFragment menuWrapper = (MenuWrapperFragment) navigator.getFragmentAt(MainActivity.menuTabId);
                        transaction = menuWrapper.getChildFragmentManager().beginTransaction();
                        fragment = PodcastDetailsFragment.newInstance(items, position);
                        tag = PodcastDetailsFragment.TAG;
                    }
                } else {
                    // With no mediaUrl and no videos, the only action is opening videoUrl after
                    // 250 ms. Values of "" and "null" are ignored.
                    if( podcast.getVideos().isEmpty())
                    {
                        if (TextUtils.isEmpty(podcast.mediaUrl) && !TextUtils.isEmpty(podcast.videoUrl)) {
                            RadioTelveniaApplication.logFirebaseEvent("PODCAST_video_display_details");
                            if(!podcast.videoUrl.equals("") && !podcast.videoUrl.equals("null")) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        navigator.openLink(podcast.videoUrl);
                                    }
                                }, 250);
                            }
                        }
                        return;
                    } else {
                        RadioTelveniaApplication.logFirebaseEvent("PODCAST_video_display_details");
                        MenuWrapperFragment menuWrapper = (MenuWrapperFragment) navigator.getFragmentAt(MainActivity.menuTabId);

                        transaction = menuWrapper.getChildFragmentManager().beginTransaction();
                        fragment = PodcastListFragment2.newInstance(items, position);
                        tag = PodcastListFragment2.TAG;
                    }
                }
                // Only the details and video list branches reach this point. The chosen fragment
                // replaces the menu anchor and is added to the back stack under its tag.
                transaction.replace(R.id.menu_wrapper_anchor, fragment, tag);
                transaction.addToBackStack(tag);
                transaction.commit();

            }
            }});
        holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed.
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

        void bind(Podcast item) {
            this.item = item;
            String imgUrl = item.imageUrl;
            // imageUrl must be non-null here. "" is swapped for a non-empty value that cannot
            // load, so Picasso shows the launcher icon set in error.
            if(imgUrl.equals("")) {
                imgUrl = "asd"; //load default  placeholder
            }
            RequestCreator request = Picasso.with(rootView.getContext()).load(imgUrl);
            request.transform(ImageUtils.getImageTransformation());
            request.placeholder(R.drawable.grey_background);
            request.error(R.mipmap.ic_launcher);
            request.into(thumbnailView);
            titleView.setText(item.title);
            // Visibility is set on both branches, so a recycled row cannot keep a hidden or stale
            // description.
            if (TextUtils.isEmpty(item.description)) {
                contentView.setVisibility(View.GONE);
            } else {
                contentView.setVisibility(View.VISIBLE);
                contentView.setText(item.description);
            }
        }

        @Override
        public String toString() {
            // Reads item, so it is valid only after bind.
            return super.toString() + " '" + item.title + "'";
        }
    }
}
