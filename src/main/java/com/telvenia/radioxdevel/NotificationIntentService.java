/*
 * Receives the playback notification's button intents on IntentService's worker thread. It looks
 * up the running MainActivity and its play tab's PlayFragment, then posts the matching
 * PlayFragment call to the main looper, so the fragment's views and players are only touched on
 * the main thread. If there is no activity or no play fragment, the intent is dropped and nothing
 * happens. Which prev, next or play method runs depends on PlayFragment's static podcast and video
 * flags, read when the posted runnable runs.
 */
package com.telvenia.radioxdevel;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.telvenia.radioxdevel.fragments.PlayFragment;

/**
 * Acts on the playback notification's buttons (MainActivity.buildNotification) through the running
 * play fragment, on the main thread: favorite adds or removes the playing song, play plays or stops,
 * volume mutes or restores the volume, prev and next go to the previous or next channel, or podcast
 * episode, as the media session's skips do.
 */
public class NotificationIntentService extends IntentService {

    /**
     * The name only labels the worker thread that IntentService starts.
     */
    public NotificationIntentService() {
        super("NotificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Kept final so the posted runnable can switch on it after onHandleIntent has returned.
        final String action = intent.getAction();
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            return;
        }
        final PlayFragment playFragment = (PlayFragment) mainActivity.getFragmentAt(MainActivity.playTabId);
        if (playFragment == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                switch (action) {
                    case "com.telvenia.teleromauno.favorite":
                        playFragment.toggleFavorite(false);
                        break;
                    case "com.telvenia.teleromauno.play":
                        // Video has its own play/pause toggle; otherwise playOrPause(true) handles
                        // the audio stream.
                        if (PlayFragment.getVideoFlag())
                            playFragment.toggleVideoPlayPause();
                        else
                            playFragment.playOrPause(true);
                        break;
                    case "com.telvenia.teleromauno.volume":
                        playFragment.onClickMuteButton();
                        break;
                    case "com.telvenia.teleromauno.prev":
                        // For a podcast, prev goes through restartOrPrevious and next through
                        // skipPodcast(1). On the radio, -1 steps one channel back and 1 one
                        // channel forward.
                        if (PlayFragment.isPodcast())
                            playFragment.restartOrPrevious();
                        else
                            playFragment.skipRadioChannel(-1);
                        break;
                    case "com.telvenia.teleromauno.next":
                        if (PlayFragment.isPodcast())
                            playFragment.skipPodcast(1);
                        else
                            playFragment.skipRadioChannel(1);
                        break;
                }
            }
        });
    }
}
