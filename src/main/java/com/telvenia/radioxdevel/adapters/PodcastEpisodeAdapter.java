/*
 * Shows podcast episodes as rows with a thumbnail, a title and a text line. On tap, it uses the
 * episode's fields to choose one of four actions: play it, open a details screen, open a video
 * list, or open a link. Audio is played by stopping the PlayFragment, storing the podcast in
 * RadioTelveniaApplication.playingPodcast and switching the host to the play tab. Video stops the
 * play tab and starts PlayVideoActivity after a short delay. episodes is the list that rows, the
 * count and taps read, and items is a copy refilled beside it. Delayed work runs through Handlers
 * bound to the calling thread's looper.
 */
package com.telvenia.radioxdevel.adapters;

import android.os.Handler;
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

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.PlayerHost;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.fragments.MenuWrapperFragment;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.fragments.PodcastDetailsFragment;
import com.telvenia.radioxdevel.fragments.PodcastListFragment2;
import com.telvenia.radioxdevel.fragments.PodcastWrapperFragment;
import com.telvenia.radioxdevel.models.Podcast;
import com.telvenia.radioxdevel.utils.ImageUtils;
import com.telvenia.teleromauno.R;

import java.util.ArrayList;

public class PodcastEpisodeAdapter extends RecyclerView.Adapter<PodcastEpisodeAdapter.PodcastEpisodeViewHolder> {

    /**
     * A copy filled in the constructor and in replaceEpisodes, alongside episodes.
     */
    private ArrayList<Podcast> items = new ArrayList<>();
    /**
     * Held by reference, and the list whose positions rows and taps index into.
     */
    private ArrayList<Podcast> episodes;
    private final PlayerHost host;

    public class PodcastEpisodeViewHolder extends RecyclerView.ViewHolder {
        final View view;
        final AppCompatImageView thumbnail;
        final AppCompatTextView title;
        final AppCompatTextView content;
        Podcast episode;

        PodcastEpisodeViewHolder(View root) {
            super(root);

            view = root;
            // On television the thumbnail area is widened to full width and the row is stacked
            // vertically. This is done once per holder, when it is built.
            if (MainActivity.isTelevision()) {
                view.findViewById(R.id.item_thumbnail_layout).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                ((LinearLayout) view.findViewById(R.id.item_layout)).setOrientation(LinearLayout.VERTICAL);
            }
            thumbnail = (AppCompatImageView) view.findViewById(R.id.podcast_thumbnail_imageview);
            title = (AppCompatTextView) view.findViewById(R.id.podcast_title_textview);
            content = (AppCompatTextView) view.findViewById(R.id.podcast_content_textview);
            title.setTextColor(MainActivity.tabTextColor);
            content.setTextColor(MainActivity.tabTextColor);
        }

        /**
         * imageUrl must be non-null, since equals is called on it. The description falls back
         * to subtitle, and when both are empty the content text is cleared.
         */
        void bind(Podcast podcast) {
            episode = podcast;

            String url = podcast.imageUrl;
            // a non-empty dummy path lets the load fail over to the error drawable
            String finalUrl = url.equals("") ? "asd" : url;

            Picasso.with(view.getContext()).load(finalUrl)
                    .transform(ImageUtils.getImageTransformation())
                    .placeholder(R.drawable.grey_background)
                    .error(R.mipmap.ic_launcher)
                    .into(thumbnail);
            title.setText(podcast.title);
            // The text is cleared first so that a recycled row does not keep the last episode's
            // text when both fields are empty. For example, description "" with subtitle "Ep 3"
            // shows "Ep 3".
            content.setText("");
            if (! TextUtils.isEmpty(podcast.description)) {
                content.setText(podcast.description);
            } else if (! TextUtils.isEmpty(podcast.subtitle)) {
                content.setText(podcast.subtitle);
            }
        }

        @Override
        public String toString() {
            return super.toString() + " '" + episode.title + "'";
        }
    }


    public PodcastEpisodeAdapter(final ArrayList<Podcast> episodeList, PlayerHost host) {
        episodes = episodeList;
        this.host = host;
        this.items.addAll(episodeList);
        // Every new adapter resets PodcastAdapter.initialized to false.
        PodcastAdapter.initialized = false;
    }

    private void playVideo(final Podcast podcast) {
        PlayFragment play = (PlayFragment) MainActivity.getInstance().getFragmentAt(MainActivity.playTabId);

        // When there is no play tab fragment, the video starts without stopping anything.
        if (null != play) {
            play.stopMusic();
            play.stopVideoPlayer();
        }

        // The activity starts 250 ms after the players are stopped, through a Handler on the
        // calling thread's looper.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                PlayVideoActivity.start(MainActivity.getInstance(), podcast.mediaUrl, null);
            }
        }, 250);
    }

    /**
     * Unlike playVideo, this requires the play tab fragment to exist. autoPlayOnResume is
     * raised before the delayed switch.
     */
    private void playAudio(final Podcast podcast) {
        PlayFragment play = (PlayFragment) MainActivity.getInstance().getFragmentAt(MainActivity.playTabId);

        play.stopMusic();
        play.autoPlayOnResume = true;

        // if the player still holds its lock, give it time before switching
        long delay = 1100;
        // tryLock is only a probe. If it succeeds, the lock is released at once and the switch
        // runs with no delay. If it fails, the switch waits 1100 ms without taking the lock.
        if (play.progressLock.tryLock()) {
            delay = 0;
            play.progressLock.unlock();
        }

        new Handler().postDelayed(new Runnable() {
            public void run() {
                // playingPodcast is set first, so it already holds this podcast when the tab switch
                // and reloadPages run.
                RadioTelveniaApplication.playingPodcast = podcast;
                host.setSelectedTab(MainActivity.playTabId);
                host.reloadPages();
            }
        }, delay);
    }

    @Override
    public PodcastEpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_podcast_item, parent, false);
        return new PodcastEpisodeViewHolder(view);
    }

    /**
     * Makes the given list the episodes that rows, the count and taps read, refills items and
     * notifies directly, so call it on the main thread.
     */
    public void replaceEpisodes(ArrayList<Podcast> episodes) {
        // items is refilled from the new list before episodes is pointed at it, so both hold the
        // same entries when the notify runs.
        items.clear();
        items.addAll(episodes);
        this.episodes = episodes;

        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final PodcastEpisodeViewHolder holder, final int position) {
        // Rows are bound from episodes, not from items.
        holder.bind(episodes.get(position));
        holder.view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (null == host) return;

                        // position is captured at bind time, but the episode is read from whatever
                        // list episodes holds when the tap happens.
                        Podcast podcast = episodes.get(position);

                        // The branches are checked in order: a non-empty mediaUrl first, then a
                        // non-empty getVideos(), then videoUrl. An episode with both a mediaUrl
                        // and videos takes the first branch.
                        if (! TextUtils.isEmpty(podcast.mediaUrl)) {
                            FragmentTransaction ft = null;
                            String tag = null;

                            RadioTelveniaApplication.logFirebaseEvent("PODCAST_display_details");

                            // An empty category plays the episode directly, while any other value
                            // opens the details screen. category must be non-null. mediaType is
                            // matched on the substring "video", so "video/mp4" plays as video and
                            // "audio/mpeg" plays as audio.
                            if (podcast.category.equals("")) {
                                if (podcast.mediaType.contains("video")) {
                                    playVideo(podcast);
                                } else {
                                    // The whole list is stored for the details screen before audio
                                    // starts.
                                    PodcastDetailsFragment.podcasts = episodes;
                                    playAudio(podcast);
                                }
                            } else {
                                // In the podcast version the details screen goes into the podcast
                                // tab's wrapper, otherwise into the menu tab's.
                                if (MainActivity.isPodcastVersion()) {
                                    ft = ((PodcastWrapperFragment) host.getFragmentAt(MainActivity.podcastTabId)).getChildFragmentManager().beginTransaction();
                                    PodcastDetailsFragment detail = PodcastDetailsFragment.newInstance(episodes, position);
                                    tag = PodcastDetailsFragment.TAG;
                                    ft.replace(R.id.podcast_wrapper_anchor, detail, tag);
                                } else {
                                    ft = ((MenuWrapperFragment) host.getFragmentAt(MainActivity.menuTabId)).getChildFragmentManager().beginTransaction();
                                    Fragment detail = PodcastDetailsFragment.newInstance(episodes, position);
                                    tag = PodcastDetailsFragment.TAG;
                                    ft.replace(R.id.menu_wrapper_anchor, detail, tag);
                                }

                                ft.addToBackStack(tag);
                                ft.commit();
                            }
                        } else if (! podcast.getVideos().isEmpty()) {
                            RadioTelveniaApplication.logFirebaseEvent("PODCAST_video_display_details");

                            FragmentTransaction ft = null;
                            String tag;

                            ft = ((MenuWrapperFragment) host.getFragmentAt(MainActivity.menuTabId)).getChildFragmentManager().beginTransaction();
                            Fragment detail = PodcastListFragment2.newInstance(episodes, position);
                            tag = PodcastListFragment2.TAG;
                            ft.replace(R.id.menu_wrapper_anchor, detail, tag);

                            ft.addToBackStack(tag);
                            ft.commit();
                        } else if (TextUtils.isEmpty(podcast.mediaUrl) && ! TextUtils.isEmpty(podcast.videoUrl)) {
                            RadioTelveniaApplication.logFirebaseEvent("PODCAST_video_display_details");

                            // The literal text "null" is treated as no link, as is an empty
                            // string. A valid link is opened through the host after 250 ms.
                            if (! podcast.videoUrl.equals("") && ! podcast.videoUrl.equals("null")) {
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        host.openLink(podcast.videoUrl);
                                    }
                                }, 250);
                            }
                        }
                    }
                }
        );

        holder.view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false reports the long press as not handled.
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return episodes.size();
    }
}
