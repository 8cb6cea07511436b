/*
 * Plays live radio and podcast audio with BASS and live video with ExoPlayer, and keeps the song
 * text, cover, logo, schedule, news ticker and controls in step with them. initPlaybackState picks
 * podcast, audio or video mode. A play tap runs playOrPause and startPlaybackService, then
 * PlayService or resumeStream runs a PlaybackTask on a worker thread that creates or resumes the
 * stream, sets its syncs and starts the poll, progress, metadata and rotation loops. Stream syncs
 * feed updateMetadataFromStream, whose Volley lookups end in handleSongInfoWithCover and a Picasso
 * cover for rotateLogo. Static fields share the stream handle, song, covers, titles and service
 * flags with every instance and PlayService.
 */
package com.telvenia.radioxdevel.fragments;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.google.android.material.snackbar.Snackbar;
import com.un4seen.bass.BASS;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.MyAndroidAutoMusicService;
import com.telvenia.radioxdevel.PlayerHost;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.adapters.PodcastAdapter;
import com.telvenia.radioxdevel.models.AppConfig;
import com.telvenia.radioxdevel.models.ChartEntry;
import com.telvenia.radioxdevel.models.NewsItem;
import com.telvenia.radioxdevel.models.PlanningItem;
import com.telvenia.radioxdevel.models.Podcast;
import com.telvenia.radioxdevel.models.Station;
import com.telvenia.radioxdevel.utils.ImageUtils;
import com.telvenia.radioxdevel.utils.LogoRotationAnimation;
import com.telvenia.radioxdevel.utils.OrientationManager;
import com.telvenia.radioxdevel.utils.UrlBuilder;
import com.telvenia.teleromauno.R;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import jp.wasabeef.blurry.Blurry;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayFragment extends Fragment implements OrientationManager.OrientationListener {
    public static final String TAG = PlayFragment.class.getSimpleName();

    /**
     * Shared by every instance and read by updateSongInfoViews. Null means no song is known, so
     * the text falls back to programTitle and stationName and the heart shows as empty.
     */
    public static ChartEntry currentSong;
    /**
     * SystemClock uptime in ms of the last schedule request. While a schedule is held,
     * loadSchedule skips a new request until 900000 ms (15 minutes) have passed.
     */
    private static Long lastScheduleCheck;
    /**
     * Handle of the current BASS stream, read by every instance and by the background loops.
     * PlaybackTask.play writes it under streamLock, and it is 0 when the last stream could not be
     * created.
     */
    private static int streamHandle;
    /**
     * True from startVideo until the player reaches STATE_READY or fails. toggleVideoPlayPause
     * reads it to tell a start that is still in progress from a stopped player.
     */
    public static Boolean videoPlaying = false;
    /**
     * Sampling and radius for every Blurry call that blurs the background behind the logo.
     */
    public static final Integer blurSampling = 2;
    public static final Integer blurRadius = 25;
    /**
     * coverBitmap is the last cover set by a non-rotating rotateLogo call, and onResume rebuilds
     * the background and logo from it. defaultLogoBitmap is the logo of the station or app in use,
     * and it is what the views show when there is no cover.
     */
    public static Bitmap coverBitmap = null, defaultLogoBitmap = null;
    /**
     * Fallback texts: programTitle stands in for a missing artist and stationName for a missing
     * title, both here and in the metadata parsing.
     */
    public static String stationName = "", programTitle = "";
    /**
     * Set by PlayService.onStartCommand and cleared by stopMusicAndService or by a failed start.
     * When it is true, startPlaybackService calls resumeStream directly instead of starting the
     * service.
     */
    public static Boolean serviceStarted = false;
    /**
     * Whether PlayService runs in the foreground. Its receiver reads this on a stop request to
     * decide whether to call stopSelf.
     */
    public static Boolean foregroundActive = false;
    /**
     * True from a play request through buffering; showPlayingState and showStoppedState clear it.
     * playOrPause treats it as active, so a tap while buffering stops playback rather than opening
     * a second stream.
     */
    public static Boolean audioPlaying = false;

    /**
     * The host activity, set in onAttach and set to null in onDetach. Almost every method calls
     * it, so they are meant to run only while the fragment is attached.
     */
    public PlayerHost radioInterface;
    /**
     * The live audio station in use. It is null in podcast mode and while a video station is
     * selected; currentVideoStation then holds the station.
     */
    Station currentStation;
    private Station currentVideoStation;
    private String streamUrl;
    private Drawable defaultLogoDrawable;
    Drawable savedLogoDrawable;

    AppCompatImageView logoBgView;
    Bitmap backgroundBitmap = null;

    /**
     * Schedule items keyed by the day keys that getCurrentDayKey returns. scheduleListener fills
     * it and findCurrentSchedule reads it.
     */
    private Map<String, ArrayList<PlanningItem>> scheduleByDay = new HashMap<>();
    private ArrayList<NewsItem> newsItems = new ArrayList<>();

    /**
     * Set when a new audio station is chosen. initPlaybackState then loads its url, titles, logo
     * and theme once and clears the flag.
     */
    private Boolean stationChanged = false;
    /**
     * Whether playback should start again after the page is rebuilt or resumed. onResume consumes
     * it once, and stage 2 of autoPlayCheck reads it.
     */
    public Boolean autoPlayOnResume = false;
    /**
     * True while a thread waits to hide the volume bar, so repeated showVolumeSlider calls share
     * that one thread.
     */
    private Boolean volumeHideScheduled = false;
    /**
     * Keeps the marquee thread looping. onDetach clears it, and the thread ends at its next wake.
     */
    private Boolean marqueeRunning = false;
    /**
     * Guards animateLogoRotation against a nested call from rotateLogo. onPause and each new
     * playback reset it.
     */
    private Boolean logoRotating = false;
    /**
     * Set on each new stream so the first tag read looks the song up even when it equals
     * currentSong. requestSongInfo clears it after one use.
     */
    private Boolean forceSongRefresh = false;
    /**
     * True while the forced song-info lookup that an unchanged answer schedules is waiting.
     */
    private Boolean songLookupPending = false;
    /**
     * Limits updateMetadataFromStream to one tag read per 500 ms; the delayed post at the end of
     * that method clears it.
     */
    private Boolean metaReadBusy = false;
    private Boolean creatingView = true;
    /**
     * True while one scheduleSongRefresh check is pending, so a burst of calls posts only one
     * check.
     */
    private Boolean bufferingCheckPending = false;
    /**
     * True while the delayed stop in toggleVideoPlayPause is pending, so only one such stop is
     * posted.
     */
    private Boolean videoStartPending = false;
    /**
     * Read by the progress loop after each 1 s sleep. stopProgressLoop sets it and
     * startProgressLoop clears it.
     */
    private Boolean progressStopRequested = false;
    /**
     * True while the user drags the podcast seek bar, so updateProgressDisplay does not move the
     * thumb under the finger.
     */
    private Boolean seeking = false;
    /**
     * Debounce flags. Each is set when a podcast seek or a channel switch starts and cleared 1500
     * ms later (plus any wait), and taps in between are ignored.
     */
    public Boolean seekBusy = false;
    public Boolean channelSwitchBusy = false;
    /**
     * Set by downloadSync when the download of a live stream ends. endSync then retries the
     * connection instead of stopping.
     */
    private Boolean connectionLost = false;

    private View rootView;
    public AppCompatImageView radioLogoView;
    AppCompatImageView playbarLogo;
    private FrameLayout logoFrameLayout;
    private CardView logoCardView;
    LinearLayout audioLayout, videoLayout, audioBottomLayout, podcastBottomLayout;
    private FrameLayout audioSupLayout, videoFrameLayout, podcastSupLayout;
    private AppCompatTextView overlayText, mainTitleView, videoTitleText, videoDateRangeText;
    private CardView videoProgressCard, videoCard, videoChannelsCard, tvVideoChannelsCard, tvChannelsCard, playChannelsCard, podcastBackCard;
    private ProgressBar videoProgressBar, videoCircleProgress, circleProgressBar, playbarProgressBar, podcastProgressBar;
    private LinearLayout videoTitleLayout, tvVideoChannelsLayout, volumeSeekLayout, tvChannelsLayout, newsScrollLayout;
    private TextView tvVideoChannelsText, videoChannelsText, playChannelsText, playbarArtistText, playbarTitleText;
    private AppCompatImageButton videoShareButton, videoPlayPauseButton, videoPrevButton, videoNextButton, videoFullscreenButton, videoVolumeButton;
    private AppCompatImageButton shareButton, podcastShareButton, playPauseButton, volumeButton, playbarPlayPauseButton, playbarVolumeButton;
    private AppCompatImageButton podcastListButton, podcastPrevButton, podcastPlayPauseButton, podcastNextButton;
    public AppCompatImageButton heartButton, prevButton, nextButton;
    private AppCompatTextView artistText, titleText, albumText, newsScrollText, podcastBackText, podcastTimerPos, podcastTimerLength;
    private AppCompatSeekBar volumeSeekBar, podcastSeekBar;

    /**
     * Built on the first video start in setVideoFlagAndPlay and set back to null by releasePlayer;
     * most video methods check it for null first.
     */
    private SimpleExoPlayer exoPlayer;
    private ImaAdsLoader adsLoader;
    private PlayerView playerView;
    /**
     * The url last given to the player. initializePlayerWithUrl compares against it to skip a
     * repeated start.
     */
    private String currentStreamUrl = "";

    /**
     * Uptime in ms of the last volume change. The hide thread in showVolumeSlider waits until 3000
     * ms after it.
     */
    private long lastVolumeTouch;
    /**
     * The tab this instance fills, read from the "param1" argument in onCreate. The play tab and
     * the video tab each hold their own instance.
     */
    private int tabId = MainActivity.playTabId;
    /**
     * BASS state of the stream when audio focus was lost. On focus gain, playback restarts only if
     * this was playing.
     */
    private int focusWasActive;
    /**
     * Music volume before ducking. It is restored and cleared on focus gain, and it is null when
     * nothing was lowered.
     */
    private Integer savedVolume;

    /**
     * Counter raised by each PlaybackTask.play under streamLock. A stream whose creation finishes
     * after a newer request began is freed instead of used.
     */
    int streamRequestId;
    // The stream handle that this fragment's syncs are set on; a resume sets them only on another.
    int syncedHandle;
    /**
     * Guards streamRequestId and streamHandle between play tasks running at the same time.
     */
    Object streamLock = new Object();
    /**
     * Runs pollRunnable. stallSync posts to it from the BASS thread, so polling restarts during a
     * stall.
     */
    Handler pollHandler = new Handler();
    Runnable pollRunnable;
    /**
     * Counts 50 ms polls while the stream is neither playing nor stopped. Above 200 (about 10 s),
     * the stream is stopped and started again.
     */
    double stallCounter = 0.0;
    /**
     * Retries made by endSyncRunnable: at most 60, one every 1500 ms, so about 90 s before it
     * gives up.
     */
    int reconnectAttempts = 0;

    /**
     * Each of these locks is taken with tryLock by one kind of background loop. A second start of
     * the same loop therefore returns at once while the first one still runs.
     */
    public Lock rotationLock = new ReentrantLock();
    private Lock lock2 = new ReentrantLock();
    public Lock metadataLock = new ReentrantLock();
    public Lock progressLock = new ReentrantLock();
    public Lock scheduleLock = new ReentrantLock();

    /**
     * Acts only on TV. A focused ImageView gets the selected tint, and a focused CardView hands
     * the rounded focus background to its parent. Losing focus restores the theme tint
     * (tabTextColor on the white scheme, white otherwise) and removes the background. Other view
     * types are left alone.
     */
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (MainActivity.isTelevision()) {
                if (hasFocus) {
                    if (view instanceof ImageView) {
                        ((ImageView) view).setColorFilter(MainActivity.selectedIconColor, PorterDuff.Mode.SRC_IN);
                    } else if (view instanceof CardView) {
                        view = (View) view.getParent();
                    } else return;
                    view.setBackgroundResource(R.drawable.focus_background_rounded);
                } else {
                    if (view instanceof ImageView) {
                        if (RadioTelveniaApplication.getRadioResult().getTheme().colorScheme.equals("white")) {
                            ((ImageView) view).setColorFilter(MainActivity.tabTextColor, PorterDuff.Mode.SRC_IN);
                        } else {
                            ((ImageView) view).setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
                        }
                    } else if (view instanceof CardView) {
                        view = (View) view.getParent();
                    } else return;
                    view.setBackgroundResource(0);
                }
            }
        }
    };

    /**
     * Receives every cover load from Picasso and always ends in setCoverBitmap, passing null on
     * failure so the logo comes back. It lives in a field because Picasso holds Target instances
     * only weakly, and a local one could be collected before the load ends.
     */
    private Target coverLoadListener = new Target() {
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            setCoverBitmap(null);
            Log.d(TAG, "coverUrl 3c failded " + errorDrawable);
        }

        @Override
        public void onPrepareLoad(Drawable placeholder) {
            Log.d(TAG, "coverUrl 3d");
        }

        @Override
        public void onBitmapLoaded(Bitmap resource, Picasso.LoadedFrom loadedFrom) {
            Log.d(TAG, "coverUrl 3a");
            if (resource != null) {
                Log.d(TAG, "coverUrl 3b");
                setCoverBitmap(resource);
            } else {
                setCoverBitmap(null);
            }
        }
    };

    /**
     * Replaces the news list and builds one ticker line: six spaces, then each title followed by "
     * ||  ". Titles A and B give "      A  ||  B  ||  ". Selecting the view lets the TextView
     * marquee scroll. A parse error leaves the list empty and the text unchanged.
     */
    private Response.Listener<String> newsListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            JSONObject json = ImageUtils.parseJson(response);
            try {
                newsItems.clear();
                newsItems.addAll(NewsItem.parseList(json));
                StringBuilder newsText = new StringBuilder();
                newsText.append("      ");
                for (NewsItem item : newsItems) {
                    newsText.append(item.title);
                    newsText.append("  ||  ");
                }
                newsScrollText.setText(newsText.toString());
                newsScrollText.setSelected(true);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * BASS runs sync callbacks on its own thread, so the work moves to the UI thread. Every tag
     * change of the stream arrives here: podcasts reload their cover, and live streams read the
     * new tags.
     */
    BASS.SYNCPROC metaSync = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "MetaSync dometa 3");
                    if (isPodcast()) {
                        loadPodcastCover();
                    } else {
                        updateMetadataFromStream();
                    }
                }
            });
        }
    };

    /**
     * BASS passes 0 when playback stalls. Polling then restarts in 100 ms and shows buffering
     * until the channel plays, stops, or stays stalled past the poll limit.
     */
    BASS.SYNCPROC stallSync = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            Log.d(TAG, "StallSync mtimer step5a");
            if (data == 0) {
                Log.d(TAG, "StallSync mtimer step5b");
                pollHandler.postDelayed(pollRunnable, 100L);
            }
        }
    };

    /**
     * For a live stream, a report of 0 marks the connection lost and starts playback again through
     * startPlaybackService. endSync reads connectionLost, so the end of the stream leads to
     * retries. Podcasts are left to end normally.
     */
    BASS.SYNCPROC downloadSync = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            Log.d(TAG, "DownloadSync mtimer step7a");
            if (data == 0) {
                Log.d(TAG, "DownloadSync mtimer step7b");
                if (!isPodcast()) {
                    RadioTelveniaApplication.logFirebaseEvent("PLAYER_sync_download");
                    startPlaybackService();
                    connectionLost = true;
                    Log.d(TAG, "DownloadSync mtimer step7c connectionLost " + String.valueOf(connectionLost));
                }
            }
        }
    };

    // Retries playback while the connection is lost after the stream ended
    private Runnable endSyncRunnable = new Runnable() {
        // Acts only while the circle spinner, which marks the buffering state, is visible. With no
        // network it reposts itself every 1500 ms and stops the music after 60 tries; the first
        // failed try logs an analytics event once. When the network is back, it resets the count
        // and plays again. A hidden spinner resets the counter and the flag and ends the retries.
        @Override
        public void run() {
            Log.d(TAG, "EndSync mtimer step6d");
            if (circleProgressBar.getVisibility() == View.VISIBLE) {
                connectionLost = !ImageUtils.isNetworkAvailable(getContext());
                Log.d(TAG, "EndSync mtimer step6d connectionLost " + String.valueOf(connectionLost));
                if (connectionLost) {
                    reconnectAttempts++;
                    Log.d(TAG, "EndSync mtimer step6d1 connectionLost " + String.valueOf(connectionLost) + " " + reconnectAttempts);
                    if (reconnectAttempts == 1) {
                        RadioTelveniaApplication.logFirebaseEvent("PLAYER_after_sync_download_failed");
                    }
                    if (reconnectAttempts <= 60) {
                        new Handler().postDelayed(PlayFragment.this.endSyncRunnable, 1500L);
                    } else {
                        reconnectAttempts = 0;
                        stopMusic();
                    }
                } else {
                    reconnectAttempts = 0;
                    Log.d(TAG, "EndSync mtimer step6d2 connectionLost " + String.valueOf(connectionLost));
                    startPlaybackService();
                }
            } else {
                reconnectAttempts = 0;
                connectionLost = false;
            }
        }
    };

    /**
     * Runs when the stream reaches its end. A podcast logs its end and moves to the next episode
     * with wasPlaying true, so that episode plays. A live stream whose download was cut
     * (connectionLost) shows buffering and starts endSyncRunnable after 500 ms; any other end
     * stops the music.
     */
    BASS.SYNCPROC endSync = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            Log.d(TAG, "EndSync mtimer step6");
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isPodcast()) {
                        Log.d(TAG, "EndSync mtimer step6a");
                        Bundle params = new Bundle();
                        params.putString("title", RadioTelveniaApplication.playingPodcast.title);
                        RadioTelveniaApplication.logFirebaseEventWithBundle("PODCAST_end", params);
                        seekPodcast(1, true);
                    } else {
                        Log.d(TAG, "EndSync mtimer step6b");
                        if (connectionLost) {
                            Log.d(TAG, "EndSync mtimer step6c");
                            connectionLost = false;
                            showBufferingState(false);
                            new Handler().postDelayed(endSyncRunnable, 500L);
                        } else {
                            Log.d(TAG, "EndSync mtimer step6e");
                            stopMusic();
                        }
                    }
                }
            });
        }
    };

    /**
     * Passed to BASS_StreamCreateURL, which calls it with downloaded data; the data is ignored.
     * The user value BASS hands back to it is the request id.
     */
    BASS.DOWNLOADPROC downloadProc = new BASS.DOWNLOADPROC() {
        @Override
        public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user) {
        }
    };

    /**
     * Loss and transient loss both record the stream state and, if it was playing, call
     * togglePlayPause, which pauses a podcast and stops a live stream. Ducking lowers the music
     * volume to 1 and saves the old value when it was above 1. Gain restarts playback only if it
     * was playing at the loss and is now stopped or paused, then restores any saved volume: 7
     * ducked to 1 returns to 7.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "AUDIOFOCUS focusChange " + focusChange);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.d(TAG, "AUDIOFOCUS_LOSS");
                    focusWasActive = BASS.BASS_ChannelIsActive(getStreamHandle());
                    if (focusWasActive == BASS.BASS_ACTIVE_PLAYING) {
                        togglePlayPause();
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                    focusWasActive = BASS.BASS_ChannelIsActive(getStreamHandle());
                    if (focusWasActive == BASS.BASS_ACTIVE_PLAYING) {
                        togglePlayPause();
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    focusWasActive = BASS.BASS_ChannelIsActive(getStreamHandle());
                    if (focusWasActive == BASS.BASS_ACTIVE_PLAYING) {
                        int currentVolume = Objects.requireNonNull(MainActivity.audioManager).getStreamVolume(AudioManager.STREAM_MUSIC);
                        if (currentVolume > 1) {
                            savedVolume = currentVolume;
                            MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
                        }
                    }
                    break;

                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.d(TAG, "AUDIOFOCUS_GAIN");
                    int activeStatus = BASS.BASS_ChannelIsActive(getStreamHandle());
                    if (focusWasActive == BASS.BASS_ACTIVE_PLAYING
                            && (activeStatus == BASS.BASS_ACTIVE_STOPPED || activeStatus == BASS.BASS_ACTIVE_PAUSED)) {
                        togglePlayPause();
                    }
                    if (savedVolume != null) {
                        MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                        savedVolume = null;
                    }
                    break;

                default:
                    Log.d(TAG, "AUDIOFOCUS focusChange2 " + focusChange);
            }
        }
    };

    private Response.Listener<JSONObject> songInfoListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            handleSongInfo(response);
        }
    };

    /**
     * A failed lookup clears the song and the cover, so the views fall back to programTitle and
     * stationName.
     */
    private Response.ErrorListener songInfoErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.d(TAG, PlayFragment.this.getString(R.string.connection_error_msg) + " " + error.toString());
                currentSong = null;
                updateSongInfoViews();
                setCoverBitmap(null);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Handles each answer from the metadata provider. For a station with hasMetadata, it first
     * schedules the buffering-text check. For a station with a provider url, the answer is parsed
     * as provider data: a song without a cover gets one from the song-info service before it is
     * shown. Any other answer, including one that parses to no song, goes to handleSongInfo
     * directly.
     */
    private Response.Listener<JSONObject> metadataProviderListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                if (currentStation != null && currentStation.hasMetadata) {
                    scheduleSongRefresh();
                }
                if (currentStation != null && !currentStation.metadataProviderUrl.equals("")) {
                    try {
                        ChartEntry song = ChartEntry.fromJson(response, true);
                        Log.d(TAG, "volleyGetSongCover 1 metadataProvider song " + song);
                        if (song != null && song.coverUrl.equals("")) {
                            Log.d(TAG, "volleyGetSongCover 2 " + song.artist + " " + song.title);
                            fetchSongCover(song.artist, song.title, response);
                        } else {
                            Log.d(TAG, "volleyGetSongCover 3 ");
                            handleSongInfo(response);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString());
                    }
                } else {
                    handleSongInfo(response);
                }
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Finds the short url by text search rather than by JSON parsing. 11 is the length of
     * shortUrl":", and backslashes are removed so escaped slashes come back: a\/b becomes a/b. The
     * result is offered through the share chooser, and any failure is only logged.
     */
    private Response.Listener<String> shareLinkListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {
                int start = response.indexOf("shortUrl\":\"") + 11;
                String shortUrl = response.substring(start, response.indexOf("\"}", start)).replaceAll("\\\\", "");
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shortUrl);
                PlayFragment.this.startActivity(Intent.createChooser(sendIntent, PlayFragment.this.getString(R.string.share_msg)));
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Shared by several requests; it only logs the error.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.d(TAG, PlayFragment.this.getString(R.string.connection_error_msg) + " " + error.toString());
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Replaces the whole schedule map with the parsed days, then starts the refresh loop, which
     * runs only in video mode.
     */
    private Response.Listener<JSONObject> scheduleListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                scheduleByDay.clear();
                scheduleByDay.putAll(PlanningItem.parseByDay(response));
                startScheduleRefresh();
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    public PlayFragment() {
    }

    public static int getStreamHandle() {
        return streamHandle;
    }

    /**
     * Returns the item on at the current time (PlanningItem.isOnAt: both ends inclusive).
     * Returns null when there is no schedule, no list for today or no match; the first match in
     * list order wins.
     */
    private PlanningItem findCurrentSchedule() {
        if (!scheduleByDay.isEmpty()) {
            List<PlanningItem> dayItems = scheduleByDay.get(getCurrentDayKey());
            if (dayItems == null) {
                return null;
            }
            // The time is 24-hour text such as 09:05 or 21:30, which is compared against each
            // item's start and end.
            String currentTime = new SimpleDateFormat("HH:mm", Locale.ITALY).format(Calendar.getInstance().getTime());

            for (PlanningItem item : dayItems) {
                if (item.isOnAt(currentTime)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Maps the calendar weekday to the three-letter key used in scheduleByDay. Monday, and any
     * value not listed, falls to the default "mon".
     */
    public static String getCurrentDayKey() {
        int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        String dayKey;
        switch (dayOfWeek) {
            case Calendar.TUESDAY:
                dayKey = "tue";
                break;
            case Calendar.WEDNESDAY:
                dayKey = "wed";
                break;
            case Calendar.THURSDAY:
                dayKey = "thu";
                break;
            case Calendar.FRIDAY:
                dayKey = "fri";
                break;
            case Calendar.SATURDAY:
                dayKey = "sat";
                break;
            case Calendar.SUNDAY:
                dayKey = "sun";
                break;
            default:
                dayKey = "mon";
                break;
        }
        return dayKey;
    }

    /**
     * Chooses the mode for this instance from static state and fills in the titles, stream url and
     * logos. Podcast mode takes everything from playingPodcast and the app config. Audio mode runs
     * when a station change is pending in the audio tab, or when the default station is live
     * audio; the station details are reloaded only when stationChanged is set. Any other case
     * hands the default station to switchStation, which sets up video.
     */
    private void initPlaybackState() {
        AppConfig appConf = RadioTelveniaApplication.getRadioResult();

        if (isPodcast()) {
            currentStation = null;
            currentVideoStation = null;
            stationName = appConf.getRadioName();
            String showName = RadioTelveniaApplication.playingPodcast.showName;
            // A missing or empty show name shows the podcast string instead.
            programTitle = showName != null && !showName.equals("") ?
                    RadioTelveniaApplication.playingPodcast.showName : getString(R.string.podcast);
            Podcast podcast = RadioTelveniaApplication.playingPodcast;
            streamUrl = podcast.mediaUrl;
            String oauthToken = podcast.oauthToken;
            // With a token, an accept line and an Authorization line are appended after the url,
            // each closed by CRLF, and BASS_StreamCreateURL sends them as request headers.
            if (oauthToken != null && !oauthToken.equals("")) {
                streamUrl = streamUrl + "\r\naccept: application/json; charset=utf-8\r\nAuthorization: OAuth "
                        + RadioTelveniaApplication.playingPodcast.oauthToken + "\r\n";
            }

            defaultLogoBitmap = appConf.getLogo();
            backgroundBitmap = appConf.getLogo();
            defaultLogoDrawable = new BitmapDrawable(getResources(), defaultLogoBitmap);
            // When the host reports the app as paused, onResume is called directly here. That
            // brings the play button, cover and progress loop up to date for the podcast.
            if (radioInterface.isAppPaused()) {
                Log.d(TAG, "onCreateView3");
                onResume();
            }
        } else if (stationChanged && isAudioMode() || appConf.getDefaultStation().type.equals("AudioLive")) {
            // The first run takes the default station and marks it changed, so the block below
            // loads it.
            if (currentStation == null) {
                currentStation = appConf.getDefaultStation();
                stationChanged = true;
            }

            if (stationChanged) {
                stationChanged = false;
                stationName = currentStation.getSubtitle();
                // A station named "null" keeps the previous programTitle.
                if (!currentStation.name.equals("null")) {
                    programTitle = currentStation.name;
                }
                streamUrl = UrlBuilder.buildStreamUrl(currentStation);
                Log.d(TAG, "GetWasKey mUrlStream " + streamUrl);

                defaultLogoBitmap = currentStation.getLogo();
                // "bgOnair" stations show their own background image with themed overlay colors.
                // Other stations use the logo, which onResume later blurs into the background.
                if (currentStation.backgroundMode.equals("bgOnair")) {
                    backgroundBitmap = currentStation.getBackground();
                    if (appConf.getTheme().colorScheme.equals("white")) {
                        applyColorTheme(R.drawable.bg_onair_background_light, MainActivity.tabTextColor);
                    } else {
                        applyColorTheme(R.drawable.bg_onair_background_dark, Color.parseColor("#FFFFFF"));
                    }
                } else {
                    backgroundBitmap = currentStation.getLogo();
                }

                defaultLogoDrawable = new BitmapDrawable(getResources(), defaultLogoBitmap);
                loadLogoImage(null);
                // hideInfo stations show neither logo nor song text; INVISIBLE keeps their space
                // in the layout.
                if (currentStation.hideInfo) {
                    radioLogoView.setVisibility(View.INVISIBLE);
                    artistText.setVisibility(View.INVISIBLE);
                    titleText.setVisibility(View.INVISIBLE);
                    albumText.setVisibility(View.INVISIBLE);
                }
                updateSongInfoViews();
            }

            // The heart needs song metadata and is not used on TV.
            if (!currentStation.hasMetadata || MainActivity.isTelevision()) {
                heartButton.setVisibility(View.INVISIBLE);
            }

            // A news url shows the ticker and, on phones, shrinks the logo by 28 dp to make room.
            if (!currentStation.newsUrl.equals("")) {
                newsScrollLayout.setVisibility(View.VISIBLE);
                if (!radioInterface.isTablet()) {
                    resizeLogoForNews(ImageUtils.dpToPx(getContext(), 28));
                }
                fetchStationNews(currentStation);
            } else newsScrollLayout.setVisibility(View.GONE);

            // The video tab instance also lands here. It picks the first video channel when none
            // is set and shows that channel stopped.
            if (tabId == MainActivity.videoTabId) {
                if (currentVideoStation == null) {
                    currentVideoStation = RadioTelveniaApplication.getRadioResult().getVideoChannels().get(0);
                }
                Log.d(TAG, "updateRadioChannelAAA 1 0");
                setVideoFlagAndPlay(currentVideoStation, false);
            }
        } else {
            Log.d(TAG, "updateRadioChannelAAA B 6 " + tabId);
            switchStation(appConf.getDefaultStation());
        }

        // On TV with no cover yet, loadPlaceholderCover starts a Picasso request whose placeholder
        // and error image are the default logo.
        if (MainActivity.isTelevision()) {
            loadPlaceholderCover();
        }
    }

    private void initializePlayerDefault(String streamUrl, String tagUrl) {
        initializePlayerWithUrl(streamUrl, tagUrl, true);
    }

    /**
     * Only the white color scheme recolors; other schemes keep the colors from the layout.
     */
    private void applyTextColors() {
        if (RadioTelveniaApplication.getRadioResult().getTheme().colorScheme.equals("white")) {
            applyColorTheme(R.color.transparent_white, MainActivity.tabTextColor);
        }
    }

    /**
     * Points the player at streamUrl, with an optional ad tag, and prepares it; play also sets
     * playWhenReady. exoPlayer must already exist, so callers either build it first or check it.
     */
    private void initializePlayerWithUrl(String streamUrl, String tagUrl, boolean play) {
        Log.d(TAG, "initializePlayer initVideo  sPlayer " + (exoPlayer != null) + " streamUrl " + streamUrl + " tagUrl " + tagUrl);
        // Preparing is skipped when the same url is already set and exoPlayer.isPlaying() is true, so
        // repeated calls do not restart the stream.
        if (exoPlayer.isPlaying() && currentStreamUrl.equals(streamUrl)) {
            Log.d(TAG, "initializePlayer initVideo 2 exit");
            return;
        }

        // The url is recorded before preparing. A second call while this one is still loading
        // therefore prepares again, because the skip above also needs the player to be playing.
        currentStreamUrl = streamUrl;
        MediaItem.Builder vBuilder = new MediaItem.Builder();
        vBuilder.setUri(Uri.parse(streamUrl));
        if (tagUrl != null) {
            vBuilder.setAdTagUri(Uri.parse(tagUrl));
        }
        exoPlayer.setMediaItem(vBuilder.build());
        exoPlayer.prepare();
        if (play) {
            exoPlayer.setPlayWhenReady(true);
        }
    }

    /**
     * Tints every audio, podcast and video control and text with frontColor, and puts
     * backgroundResource behind the overlay text. It is used for the bgOnair theme and for the
     * white scheme.
     */
    private void applyColorTheme(int backgroundResource, int frontColor) {
        overlayText.setBackgroundResource(backgroundResource);
        shareButton.setColorFilter(frontColor, PorterDuff.Mode.SRC_IN);
        artistText.setTextColor(frontColor);
        titleText.setTextColor(frontColor);
        albumText.setTextColor(frontColor);
        volumeSeekBar.getProgressDrawable().setColorFilter(frontColor, PorterDuff.Mode.SRC_IN);
        heartButton.setColorFilter(frontColor, PorterDuff.Mode.SRC_IN);
        prevButton.setColorFilter(frontColor, PorterDuff.Mode.SRC_IN);
        nextButton.setColorFilter(frontColor, PorterDuff.Mode.SRC_IN);
        playPauseButton.setColorFilter(frontColor, PorterDuff.Mode.SRC_IN);
        volumeButton.setColorFilter(frontColor, PorterDuff.Mode.SRC_IN);
        podcastListButton.setColorFilter(frontColor, PorterDuff.Mode.SRC_IN);
        podcastSeekBar.getProgressDrawable().setColorFilter(frontColor, PorterDuff.Mode.SRC_IN);
        podcastPrevButton.setColorFilter(frontColor, PorterDuff.Mode.SRC_IN);
        podcastNextButton.setColorFilter(frontColor, PorterDuff.Mode.SRC_IN);
        podcastPlayPauseButton.setColorFilter(frontColor, PorterDuff.Mode.SRC_IN);
        podcastTimerPos.setTextColor(frontColor);
        podcastTimerLength.setTextColor(frontColor);
        podcastShareButton.setColorFilter(frontColor, PorterDuff.Mode.SRC_IN);
        videoShareButton.setColorFilter(frontColor, PorterDuff.Mode.SRC_IN);
        videoPlayPauseButton.setColorFilter(frontColor, PorterDuff.Mode.SRC_IN);
        videoPrevButton.setColorFilter(frontColor, PorterDuff.Mode.SRC_IN);
        videoNextButton.setColorFilter(frontColor, PorterDuff.Mode.SRC_IN);
        videoFullscreenButton.setColorFilter(frontColor, PorterDuff.Mode.SRC_IN);
        videoVolumeButton.setColorFilter(frontColor, PorterDuff.Mode.SRC_IN);
        videoTitleText.setTextColor(frontColor);
        videoDateRangeText.setTextColor(frontColor);
    }

    /**
     * Audio mode needs audio enabled in the app config and this instance on the play tab, so the
     * video tab instance is never in audio mode.
     */
    private boolean isAudioMode() {
        Log.d(TAG, "checkAlphaGraphics isPlayAudioIndex "
                + (RadioTelveniaApplication.getRadioResult().isAudioEnabled().booleanValue() && tabId == MainActivity.playTabId));
        return RadioTelveniaApplication.getRadioResult().isAudioEnabled() && tabId == MainActivity.playTabId;
    }

    /**
     * Podcast mode depends only on a non-null playingPodcast; clearPodcastState ends it.
     */
    public static Boolean isPodcast() {
        return RadioTelveniaApplication.playingPodcast != null;
    }

    /**
     * The video flag lives in MainActivity, so the play tab instance and the video tab instance
     * share it.
     */
    public static Boolean getVideoFlag() {
        return MainActivity.videoActive;
    }

    private void enterFullScreenDelayed() {
        enterFullScreen();
    }

    public static void setVideoFlag(Boolean flag) {
        MainActivity.videoActive = flag;
    }

    private void onFullscreenClick(View view) {
        launchFullScreen();
    }

    private void updateChannelTitle() {
        mainTitleView.setText(programTitle);
    }

    /**
     * Shows a short snackbar with the app icon saying the song was added or removed. Its action
     * opens the favorites tab at page 1 of the profile fragment there.
     */
    private void showFavoriteSnack(Boolean fav) {
        int msgId = fav.booleanValue() ? R.string.added_favorites_snack_msg
                : R.string.removed_favorites_snack_msg;
        Snackbar snackBar = Snackbar.make(rootView, msgId, Snackbar.LENGTH_SHORT);
        TextView snackView = (TextView) snackBar.getView().findViewById(R.id.snackbar_text);
        snackView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_launcher, 0, 0, 0);
        snackView.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.snackbar_icon_padding));
        snackView.setGravity(Gravity.CENTER_VERTICAL);
        snackBar.setAction(R.string.goto_favorites_snack_msg, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                radioInterface.setSelectedTab(MainActivity.favoritesTabId);
                try {
                    ((ProfileFragment) radioInterface.getFragmentAt(MainActivity.favoritesTabId)).showPage(1);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        });
        snackBar.show();
    }

    /**
     * Every ads configuration gets the same loader, the one built together with the player.
     */
    private AdsLoader getAdsLoader(MediaItem.AdsConfiguration adsConfiguration) {
        return adsLoader;
    }

    /**
     * Clears the selection of the song and playbar texts now. One thread, guarded by
     * marqueeRunning, selects them after 10 s, then clears and selects them again every 30 s; a
     * TextView marquee scrolls only while selected. The thread ends on interruption, on a null
     * pointer while posting, or at its next wake after marqueeRunning is cleared.
     */
    private void startMarqueeLoop() {
        artistText.setSelected(false);
        titleText.setSelected(false);
        albumText.setSelected(false);
        playbarArtistText.setSelected(false);
        playbarTitleText.setSelected(false);
        if (!marqueeRunning) {
            marqueeRunning = true;
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(10000L);
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.toString());
                        marqueeRunning = false;
                        return;
                    }
                    while (marqueeRunning) {
                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                artistText.setSelected(true);
                                titleText.setSelected(true);
                                albumText.setSelected(true);
                                playbarArtistText.setSelected(true);
                                playbarTitleText.setSelected(true);
                            }
                        });
                        try {
                            Thread.sleep(30000L);
                        } catch (InterruptedException e) {
                            Log.e(TAG, e.toString());
                            marqueeRunning = false;
                            return;
                        }
                        try {
                            requireActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    artistText.setSelected(false);
                                    titleText.setSelected(false);
                                    albumText.setSelected(false);
                                    playbarArtistText.setSelected(false);
                                    playbarTitleText.setSelected(false);
                                }
                            });
                        } catch (NullPointerException e) {
                            Log.e(TAG, e.toString());
                            marqueeRunning = false;
                            return;
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Moves podcast playback by direction, with wrap-around, after stopping the current stream.
     * autoPlayOnResume is set when the caller says it was playing or the channel still plays, so
     * the rebuilt page starts the next episode. The index change waits delay ms. With 5 episodes,
     * index 4 plus 1 wraps to 0, and index 0 minus 1 wraps to 4. An episode missing from the list
     * has index -1, so next gives the first and previous gives the last. Nothing happens without a
     * podcast list.
     */
    private void skipTrack(final int direction, boolean wasPlaying, long delay) {
        if (PodcastDetailsFragment.podcasts != null) {
            autoPlayOnResume = wasPlaying || BASS.BASS_ChannelIsActive(streamHandle) == BASS.BASS_ACTIVE_PLAYING;
            stopMusic();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PodcastDetailsFragment.position = PodcastDetailsFragment.podcasts.indexOf(RadioTelveniaApplication.playingPodcast) + direction;
                    if (PodcastDetailsFragment.position > PodcastDetailsFragment.podcasts.size() - 1) {
                        PodcastDetailsFragment.position = 0;
                    } else if (PodcastDetailsFragment.position < 0) {
                        PodcastDetailsFragment.position = PodcastDetailsFragment.podcasts.size() - 1;
                    }
                    // reloadPages rebuilds the pages around the new playingPodcast.
                    RadioTelveniaApplication.playingPodcast = PodcastDetailsFragment.podcasts.get(PodcastDetailsFragment.position);
                    MyAndroidAutoMusicService.currentPodcastMediaId = RadioTelveniaApplication.playingPodcast.mediaId;
                    radioInterface.reloadPages();
                }
            }, delay);
        }
    }

    /**
     * Steps through the audio channels only, and only for a live audio station with more than one
     * channel. The index wraps, so with 3 channels, index 2 plus 1 gives 0. A station not found in
     * the list leaves everything as it is.
     */
    private void switchChannelsInRadioList(int direction) {
        if (!isPodcast() && currentStation.type.equals("AudioLive")) {
            ArrayList<Station> stationList = RadioTelveniaApplication.getRadioResult().getAudioChannels();
            if (stationList.size() > 1) {
                for (int i = 0; i < stationList.size(); i++) {
                    if (currentStation.equals(stationList.get(i))) {
                        int newIndex = i + direction;
                        if (direction > 0) {
                            newIndex = (newIndex > stationList.size() - 1) ? 0 : newIndex;
                        } else {
                            newIndex = newIndex < 0 ? stationList.size() - 1 : newIndex;
                        }
                        switchStation(stationList.get(newIndex));
                        return;
                    }
                }
            }
        }
    }

    /**
     * Creates a new instance of this fragment.
     */
    public static PlayFragment newInstance() {
        return new PlayFragment();
    }

    /**
     * Works like switchChannelsInRadioList but over all channels, audio and video, matching either
     * the current audio station or the current video station; the first match wins.
     */
    private void switchChannelsInList(int direction) {
        if (!isPodcast()) {
            ArrayList<Station> stationList = RadioTelveniaApplication.getRadioResult().getAllChannels();
            if (stationList.size() > 1) {
                for (int i = 0; i < stationList.size(); i++) {
                    if ((currentStation != null && currentStation.equals(stationList.get(i))) ||
                            (currentVideoStation != null && currentVideoStation.equals(stationList.get(i)))) {
                        int newIndex = i + direction;
                        if (direction > 0) {
                            newIndex = (newIndex > stationList.size() - 1) ? 0 : newIndex;
                        } else {
                            newIndex = newIndex < 0 ? stationList.size() - 1 : newIndex;
                        }
                        switchStation(stationList.get(newIndex));
                        return;
                    }
                }
            }
        }
    }

    /**
     * The tab id goes into the "param1" argument, so it is kept when the fragment is recreated;
     * onCreate reads it back.
     */
    public static PlayFragment newInstance(int tabId) {
        PlayFragment fragment = new PlayFragment();
        Bundle args = new Bundle();
        args.putInt("param1", tabId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs only in video mode. One thread, holding scheduleLock, refreshes the schedule title at
     * once and then every 10 s while the video flag stays set; a second call while it runs does
     * nothing. The flag is checked after each sleep, so one more refresh follows the switch back
     * to audio.
     */
    private void startScheduleRefresh() {
        if (!getVideoFlag()) return;
        Runnable scheduleRunnable = new Runnable() {
            public void run() {
                if (scheduleLock.tryLock()) {
                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateScheduleView();
                            }
                        });
                        do {
                            try {
                                Thread.sleep(10000L);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateScheduleView();
                                }
                            });
                        } while (getVideoFlag());
                    } finally {
                        scheduleLock.unlock();
                    }
                }
            }
        };
        new Thread(scheduleRunnable).start();
    }

    /**
     * Without songInfo, opens the podcast list and adds it to the back stack. It goes in the
     * podcast tab when the app is the podcast version and the adapter is not yet initialized, and
     * in the menu tab otherwise. A podcast with songInfo goes to the chart tab instead.
     */
    private void openPodcastList() {
        if (RadioTelveniaApplication.playingPodcast.songInfo == null) {
            FragmentTransaction transaction;
            int anchorId;
            if (MainActivity.isPodcastVersion() && !PodcastAdapter.initialized) {
                radioInterface.setSelectedTab(MainActivity.podcastTabId);
                transaction = ((PodcastWrapperFragment) radioInterface.getFragmentAt(MainActivity.podcastTabId)).getChildFragmentManager().beginTransaction();
                anchorId = R.id.podcast_wrapper_anchor;
            } else {
                radioInterface.setSelectedTab(MainActivity.menuTabId);
                transaction = ((MenuWrapperFragment) radioInterface.getFragmentAt(MainActivity.menuTabId)).getChildFragmentManager().beginTransaction();
                anchorId = R.id.menu_wrapper_anchor;
            }
            PodcastListFragment fragment = PodcastListFragment.newInstance(PodcastDetailsFragment.podcasts);
            String fragmentTag = PodcastListFragment.TAG;
            transaction.replace(anchorId, fragment, fragmentTag);
            transaction.addToBackStack(fragmentTag);
            transaction.commit();
        } else {
            radioInterface.setSelectedTab(MainActivity.chartTabId);
        }
    }

    /**
     * With no current item, the title layout keeps whatever it showed before.
     */
    private void updateScheduleView() {
        PlanningItem currentSchedule = findCurrentSchedule();
        if (currentSchedule != null) {
            videoTitleLayout.setVisibility(View.VISIBLE);
            videoTitleText.setText(currentSchedule.title);
            videoDateRangeText.setText(getString(R.string.video_planning_date_range, currentSchedule.startTime, currentSchedule.endTime));
        }
    }

    /**
     * Runs on the UI thread. The stream length in bytes becomes whole seconds for the label and
     * for the seek bar maximum: 3725 s shows 1:02:05. A length of 0 s or less, such as a live
     * stream's, shows --:-- and sets a maximum of 0.
     */
    private void updateDurationDisplay() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long totalLength = BASS.BASS_ChannelGetLength(streamHandle, BASS.BASS_POS_BYTE);
                long durationSeconds = (long) BASS.BASS_ChannelBytes2Seconds(streamHandle, totalLength);
                String durationText = durationSeconds > 0L ? DateUtils.formatElapsedTime(durationSeconds) : "--:--";
                podcastTimerLength.setText(durationText);
                podcastSeekBar.setMax((int) durationSeconds);
            }
        });
    }

    /**
     * Moves the seek bar to the current position in whole seconds, unless the user is dragging it.
     */
    private void updateProgressDisplay() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long position = BASS.BASS_ChannelGetPosition(streamHandle, BASS.BASS_POS_BYTE);
                long elapsedSeconds = (long) BASS.BASS_ChannelBytes2Seconds(streamHandle, position);
                if (!seeking) {
                    podcastSeekBar.setProgress((int) elapsedSeconds);
                }
            }
        });
    }

    /**
     * Switches this instance to the given station. A live video station stops the audio and its
     * service, resets the video views, and sets the background and title. With startVideo it also
     * builds the player once and plays; without it the video is shown stopped. A different audio
     * station resets song, cover and video, marks the station changed, remembers whether something
     * was playing and reloads the pages. Passing the current audio station again does nothing.
     */
    private void setVideoFlagAndPlay(Station item, Boolean startVideo) {
        if (item.type.equals("VideoLive")) {
            // Passing true also cancels the playback notification 200 ms later.
            stopMusicAndService(true);
            stopVideoPlayer();
            setVideoFlag(true);
            videoLayout.setVisibility(View.VISIBLE);
            audioLayout.setVisibility(View.GONE);
            videoProgressCard.setVisibility(View.VISIBLE);
            videoProgressBar.setVisibility(View.VISIBLE);
            // The progress card takes a 16:9 shape: 0.5625 is 9/16, so a width of 1080 px gives
            // 607 px. The width is the laid-out one, which is 0 before layout.
            videoProgressCard.getLayoutParams().height = (int) (videoProgressCard.getWidth() * 0.5625);
            videoCard.setVisibility(View.INVISIBLE);

            updateVideoVolumeGraphic();
            currentStation = null;
            currentVideoStation = item;
            refreshSchedule();

            // A video station with no background yet uses the app logo.
            if (backgroundBitmap == null) {
                backgroundBitmap = RadioTelveniaApplication.getRadioResult().getLogo();
            }

            // bgOnair shows the background as it is; other stations blur it asynchronously.
            // Errors, including running out of memory, are logged and leave the old background.
            try {
                if (currentVideoStation.backgroundMode.equals("bgOnair")) {
                    logoBgView.setImageBitmap(backgroundBitmap);
                } else {
                    Blurry.Composer blurComposer = Blurry.with(getActivity());
                    blurComposer.radius(blurRadius);
                    blurComposer.sampling(blurSampling);
                    blurComposer.async();
                    blurComposer.from(backgroundBitmap).into(logoBgView);
                }
            } catch (Exception | OutOfMemoryError e) {
                Log.e(TAG, e.toString());
            }

            // Without a separate video tab, the main title shows the video station's name, set 50
            // ms later on the main looper.
            if (!MainActivity.hasVideoTab()) {
                programTitle = currentVideoStation.name;
                new Handler(Looper.getMainLooper()).postDelayed(() -> updateChannelTitle(), 50L);
            }

            final String videoUrl = UrlBuilder.buildStreamUrl(currentVideoStation);
            Log.d(TAG, "GetWasKey videoUrl " + videoUrl);
            if (playerView == null) {
                playerView = (PlayerView) rootView.findViewById(R.id.player_view);
            }

            if (!startVideo) {
                showVideoStopGraphic();
                return;
            }

            // The player is built only once: an IMA ads loader, a media source factory that hands
            // out that loader and uses playerView for ad overlays, and the player itself. The
            // loader is then bound to the player.
            if (exoPlayer == null) {
                adsLoader = new ImaAdsLoader.Builder(getContext()).build();
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(),
                        Util.getUserAgent(getContext(), getString(R.string.app_name)));
                DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);
                mediaSourceFactory.setAdsLoaderProvider(adsConfiguration -> getAdsLoader(adsConfiguration));
                mediaSourceFactory.setAdViewProvider(playerView);

                SimpleExoPlayer.Builder playerBuilder = new SimpleExoPlayer.Builder(getContext());
                playerBuilder.setMediaSourceFactory(mediaSourceFactory);
                exoPlayer = playerBuilder.build();
                adsLoader.setPlayer(exoPlayer);

                // Only the error and the state callbacks act; the other Player.Listener methods
                // keep their empty defaults.
                exoPlayer.addListener(new Player.Listener() {
                    @Override
                    public void onPlayerError(PlaybackException error) {
                        Log.d(TAG, "initializePlayer onPlayerError errorCode: " + error.errorCode + " - " + error.getErrorCodeName());
                        int errorCode = error.errorCode;
                        // A bad HTTP status prepares the same stream again without an ad tag.
                        // Every other error stops the player and clears videoPlaying, and a failed
                        // network connection also shows a message.
                        if (errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
                            initializePlayerDefault(videoUrl, null);
                        } else {
                            if (errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED) {
                                String message = PlayFragment.this.getString(R.string.cant_play_error_msg)
                                        + " "
                                        + PlayFragment.this.getString(R.string.splash_dialog_check_connection_msg);
                                ImageUtils.showMessage(PlayFragment.this.getContext(), rootView, message);
                            }
                            stopVideoPlayer();
                            videoPlaying = false;
                        }
                    }

                    @Override
                    public void onPlaybackStateChanged(int playbackState) {
                        switch (playbackState) {
                            case Player.STATE_IDLE:
                                Log.d(TAG, "initializePlayer onPlaybackStateChanged STATE_IDLE");
                                break;
                            case Player.STATE_BUFFERING:
                                Log.d(TAG, "initializePlayer onPlaybackStateChanged STATE_BUFFERING");
                                showVideoBufferingGraphic();
                                break;
                            case Player.STATE_READY:
                                Log.d(TAG, "initializePlayer onPlaybackStateChanged STATE_READY");
                                // Ready means the start request is over, so videoPlaying is
                                // cleared and toggleVideoPlayPause relies on exoPlayer.isPlaying
                                // from then on.
                                videoPlaying = false;
                                showVideoPlayGraphic();
                                break;
                            case Player.STATE_ENDED:
                                Log.d(TAG, "initializePlayer onPlaybackStateChanged STATE_ENDED");
                                break;
                            default:
                                Log.d(TAG, "initializePlayer onPlaybackStateChanged default");
                                break;
                        }
                    }
                });
                playerView.setControllerAutoShow(false);
            }

            playerView.setPlayer(exoPlayer);
            // Plays with no ad tag; initializePlayerWithUrl skips the call when the same url
            // already plays.
            initializePlayerDefault(videoUrl, null);

            // On TV, a started video goes straight to fullscreen.
            if (startVideo && MainActivity.isTelevision()) {
                Log.d(TAG, "updateRadioChannelAAA 1");
                launchFullScreen();
            }
        } else if (!item.equals(currentStation)) {
            setVideoFlag(false);
            videoLayout.setVisibility(View.INVISIBLE);
            audioLayout.setVisibility(View.VISIBLE);
            videoProgressCard.setVisibility(View.VISIBLE);
            videoProgressBar.setVisibility(View.VISIBLE);
            videoCard.setVisibility(View.INVISIBLE);
            currentStation = item;
            currentSong = null;
            coverBitmap = null;
            currentVideoStation = null;
            stationChanged = true;

            // Remembers whether audio or video was playing, so the rebuilt page starts the new
            // station; onResume and stage 2 of autoPlayCheck read it.
            autoPlayOnResume = BASS.BASS_ChannelIsActive(streamHandle) == BASS.BASS_ACTIVE_PLAYING || isVideoPlaying();
            stopVideoPlayer();
            stopMusic();
            radioInterface.reloadPages();
        }
    }

    private void onVolumeButtonClick() {
        showVolumeSlider(true);
    }

    private void setVideoCardImage() {
        Bitmap bitmap = RadioTelveniaApplication.getRadioResult().getPlaceholderBitmap();
        ((AppCompatImageView) rootView.findViewById(R.id.play_video_card_imageview)).setImageBitmap(bitmap);
    }

    /**
     * Requests the news text; newsListener fills the ticker with it.
     */
    private void fetchStationNews(Station station) {
        if (station != null && station.newsUrl != null) {
            Log.d(TAG, "GetUrl " + station.newsUrl);
            RadioTelveniaApplication.addStringRequest(station.newsUrl, newsListener, errorListener);
        }
    }

    /**
     * Posts a play 250 ms later when one of two cases holds. Stage 1, from initBassPlayer:
     * autoplay is on, the device is not in car mode, and the default station is live audio. Stage
     * 2, from onCreateView: a replay was requested and the app is paused. The delayed check plays
     * only if the channel is still stopped or paused, so a stream already playing or stalled is
     * left alone.
     */
    private void autoPlayCheck(int stage) {
        if (stage == 1 && radioInterface.isAutoplayEnabled() && !MyAndroidAutoMusicService.isRunningInCarMode(getContext())
                && RadioTelveniaApplication.getRadioResult().getDefaultStation().type.equals("AudioLive")
                || stage == 2 && autoPlayOnResume && radioInterface.isAppPaused()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    int state = BASS.BASS_ChannelIsActive(streamHandle);
                    if (state == BASS.BASS_ACTIVE_STOPPED || state == BASS.BASS_ACTIVE_PAUSED) {
                        Log.d(TAG, "autoPlayCheck");
                        togglePlayPause();
                    }
                }
            }, 250L);
        }
    }

    private void handleSongInfo(JSONObject response) {
        handleSongInfoWithCover(response, null);
    }

    /**
     * Runs on the metadata monitoring thread. Without a current station, the NullPointerException
     * is logged and nothing is requested.
     */
    private void fetchMetadataProvider() {
        try {
            String url = currentStation.metadataProviderUrl;
            Log.d(TAG, "volleyGetMetadataProvider GetUrl " + url);
            RadioTelveniaApplication.addJsonRequest(url, metadataProviderListener, errorListener);
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Turns a song-info or provider answer into currentSong and a cover load; a given coverUrl
     * replaces the parsed cover. For stations with a song-info id, an answer with the same artist
     * and title keeps the current song and schedules one forced lookup 10 s later, which answers
     * here again, so an unchanged song is checked every 10 s. A new song with a cover on a station
     * that shows covers is loaded by Picasso; otherwise the cover is cleared. A parse error clears
     * both.
     */
    private void handleSongInfoWithCover(JSONObject response, String coverUrl) {
        try {
            // The second argument is true for stations with a metadata provider, which matches how
            // metadataProviderListener parses the same answers.
            ChartEntry song = ChartEntry.fromJson(response, !currentStation.metadataProviderUrl.equals(""));
            if (coverUrl != null) {
                song = song.withCover(coverUrl);
            }
            if (!currentStation.songInfoId.equals("")) {
                ChartEntry previousSong = currentSong;
                if (previousSong != null && song != null && song.artist.equals(previousSong.artist)
                        && song.title.equals(currentSong.title)) {
                    Log.d(TAG, "dometa 5");
                    // requestSongInfo put the looking-for text up: the kept song shows again.
                    updateSongInfoViews();
                    // One forced lookup waits at a time; each unchanged answer would else start
                    // one more chain of lookups.
                    if (songLookupPending) return;
                    songLookupPending = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            songLookupPending = false;
                            if (currentSong != null) {
                                Log.d(TAG, "dometa 6");
                                ChartEntry lastSong = currentSong;
                                requestSongInfo(lastSong.artist, lastSong.title, true);
                                scheduleSongRefresh();
                            }
                        }
                    }, 10000L);
                    return;
                }
            }
            currentSong = song;
            // An artist equal to programTitle is the fallback text used when a stream has no
            // usable tags, so no cover is looked for.
            if (song != null && !song.artist.equals(programTitle)) {
                String songCoverUrl = song.coverUrl;
                Log.d(TAG, "coverUrl 1 " + songCoverUrl);
                if (!songCoverUrl.equals("") && currentStation.showCover) {
                    Log.d(TAG, "coverUrl 2");
                    RequestCreator requestBuilder = Picasso.with(getContext()).load(songCoverUrl);
                    requestBuilder.transform(ImageUtils.getImageTransformation());
                    requestBuilder.into(coverLoadListener);
                    return;
                }
                Log.d(TAG, "no coverUrl 1");
            } else {
                Log.d(TAG, "no coverUrl 2");
            }
            setCoverBitmap(null);
        } catch (NullPointerException | JSONException e) {
            Log.e(TAG, e.toString());
            Log.d(TAG, "no coverUrl 4");
            currentSong = null;
            setCoverBitmap(null);
        }
    }

    /**
     * The long share data goes to the shortener, and listener gets the raw text answer.
     */
    private void fetchShortLink(String data, Response.Listener<String> listener) {
        String url = UrlBuilder.buildShortenerUrl(data);
        Log.d(TAG, "volleyGetShortenerLink GetUrl " + url);
        RadioTelveniaApplication.addStringRequest(url, listener, errorListener);
    }

    /**
     * Posts one check 3 s later: if the artist line still shows the buffering-check text, the song
     * info is drawn again. The flag is cleared in finally, so a failed check does not block later
     * ones.
     */
    private void scheduleSongRefresh() {
        if (!bufferingCheckPending) {
            bufferingCheckPending = true;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (artistText.getText().toString().contains(getString(R.string.buffering_check))) {
                            updateSongInfoViews();
                        }
                    } finally {
                        bufferingCheckPending = false;
                    }
                }
            }, 3000L);
        }
    }

    /**
     * Asks the song-info service only for a cover; the song shown still comes from the provider's
     * answer. On success, the provider answer is handled with the cover url found, which may be
     * empty. With no current station nothing is requested, and the provider answer is not shown.
     */
    private void fetchSongCover(String artist, String title, final JSONObject providerResponse) {
        Response.Listener<JSONObject> coverListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    ChartEntry song = ChartEntry.fromJson(response, false);
                    Log.d(TAG, "volleyGetSongCover 5 song_.coverurl " + song.coverUrl);
                    handleSongInfoWithCover(providerResponse, song.coverUrl);
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
            }
        };
        // Without a cover the provider's song is still shown.
        Response.ErrorListener coverErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                errorListener.onErrorResponse(error);
                handleSongInfoWithCover(providerResponse, null);
            }
        };
        try {
            Log.d(TAG, "volleyGetSongCover 4 ");
            Station station = currentStation;
            if (station != null) {
                RadioTelveniaApplication.addJsonRequest(UrlBuilder.buildSongInfoUrl(artist, title, station.songInfoId), coverListener, coverErrorListener);
            }
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    private void fetchSongInfo(String artist, String title) {
        requestSongInfo(artist, title, false);
    }

    /**
     * Looks a song up unless it equals currentSong. force, or a pending forceSongRefresh (used
     * once, then cleared), makes it look anyway. The title lines show the looking-for text until
     * the answer is drawn. Nothing is requested without a current station.
     */
    private void requestSongInfo(String artist, String title, boolean force) {
        try {
            ChartEntry previousSong = currentSong;
            if (previousSong != null && artist.equals(previousSong.artist) && title.equals(currentSong.title) && !force) {
                if (!forceSongRefresh) {
                    Log.d(TAG, "volleyGetSongInfo song doesn't change");
                    return;
                }
                forceSongRefresh = false;
            }
            if (currentStation != null) {
                titleText.setText(R.string.buffering_msg_looking_for);
                albumText.setText("");
                playbarTitleText.setText(R.string.buffering_msg_looking_for);
                String url = UrlBuilder.buildSongInfoUrl(artist, title, currentStation.songInfoId);
                Log.d(TAG, "volleyGetSongInfo GetUrl " + url);
                RadioTelveniaApplication.addJsonRequest(url, songInfoListener, songInfoErrorListener);
            }
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Applies only on tablets without rotating banners. Landscape uses the landscape logo size and
     * makes both video cards 75% of the smallest screen width, so 600 dp gives 450 dp. Portrait
     * uses the normal logo size and the smallest width minus 32 dp. The progress card height is
     * 9/16 of its current laid-out width, taken before the new width applies.
     */
    private void adjustLogoSizeForOrientation() {
        if (!radioInterface.isTablet() || radioInterface.hasRotatingBanners("checkTabletVideoPlayerGraphic"))
            return;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int playCoverWidthLand = getActivity().getResources().getDimensionPixelSize(R.dimen.play_cover_dimen_land);
            radioLogoView.getLayoutParams().height = playCoverWidthLand;
            radioLogoView.getLayoutParams().width = playCoverWidthLand;
            videoCard.getLayoutParams().width = (int) (ImageUtils.dpToPx(getContext(),
                    getResources().getConfiguration().smallestScreenWidthDp) * 0.75);
            videoProgressCard.getLayoutParams().width = (int) (ImageUtils.dpToPx(getContext(), getResources().getConfiguration().smallestScreenWidthDp) * 0.75);
        } else {
            int playCoverWidth = getActivity().getResources().getDimensionPixelSize(R.dimen.play_cover_dimen);
            radioLogoView.getLayoutParams().height = playCoverWidth;
            radioLogoView.getLayoutParams().width = playCoverWidth;
            videoCard.getLayoutParams().width = ImageUtils.dpToPx(getContext(),
                    getResources().getConfiguration().smallestScreenWidthDp - 32);
            videoProgressCard.getLayoutParams().width = ImageUtils.dpToPx(getContext(), getResources().getConfiguration().smallestScreenWidthDp - 32);
        }
        videoProgressCard.getLayoutParams().height = (int) (videoProgressCard.getWidth() * 0.5625);
    }

    /**
     * Posts to the main looper, so any thread may call it. A missing artist or title falls back to
     * programTitle or stationName. A year prefixes the album, as in "(1999) Album", and no album
     * gives an empty line. The marquees are deselected, the heart shows the favorite state, and
     * the media session is refreshed.
     */
    final void updateSongInfoViews() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String artist = null;
                String title = null;
                String album = null;
                ChartEntry song = currentSong;
                if (song != null) {
                    try {
                        artist = song.artist;
                        title = song.title;
                        album = song.album;
                        String year = song.year;
                        if (year != null && !year.equals("")) {
                            album = "(" + currentSong.year + ") " + album;
                        }
                    } catch (NullPointerException e) {
                        Log.e(TAG, e.toString());
                    }
                }
                if (artist == null) {
                    artist = programTitle;
                }
                if (title == null) {
                    title = stationName;
                }
                String albumLine = album != null ? album : "";

                artistText.setText(artist);
                playbarArtistText.setText(artist);
                titleText.setText(title);
                albumText.setText(albumLine);
                playbarTitleText.setText(title);

                artistText.setSelected(false);
                titleText.setSelected(false);
                albumText.setSelected(false);
                playbarArtistText.setSelected(false);
                playbarTitleText.setSelected(false);

                heartButton.setImageResource((currentSong != null && currentSong.isFavorite()) ?
                        R.drawable.ic_ms_heart_filled : R.drawable.ic_ms_heart);

                radioInterface.refreshMediaSession();
            }
        });
    }

    private void refreshSchedule() {
        loadSchedule(false);
    }

    public static void cancelPlaybackNotification() {
        NotificationManagerCompat.from(MainActivity.getInstance()).cancel(Integer.valueOf("569"));
    }

    /**
     * Without force, a held schedule fetched less than 900000 ms of uptime ago is reused and only
     * the refresh loop starts: fetched at 1,000,000 ms, a call at 1,800,000 reuses it. Otherwise
     * the check time is reset, and the video station's schedule url, when it is set and not
     * "null", is requested; scheduleListener then replaces the map. The check time is static, so
     * all instances share it.
     */
    private void loadSchedule(Boolean force) {
        long now = SystemClock.uptimeMillis();
        if (!scheduleByDay.isEmpty() && !force) {
            Long lastCheck = lastScheduleCheck;
            if (lastCheck != null && now <= lastCheck + 900000L) {
                startScheduleRefresh();
                return;
            }
        }
        lastScheduleCheck = now;
        Station videoStation = currentVideoStation;
        if (videoStation != null) {
            String url = videoStation.scheduleUrl;
            if (url != null && !url.equals("") && !url.equals("null")) {
                Log.d(TAG, "GetUrl " + url);
                RadioTelveniaApplication.addJsonRequest(url, scheduleListener, errorListener);
            }
        }
    }

    /**
     * Builds currentSong for the playing podcast: the show name (or the podcast string when empty)
     * as artist, the episode title as title, and the episode cover. The cover is loaded through
     * coverLoadListener unless its url is empty or "null", in which case the cover is cleared.
     * Both the poll and metaSync call this.
     */
    private void loadPodcastCover() {
        if (isPodcast()) {
            ChartEntry.Builder builder = ChartEntry.Builder.create(!RadioTelveniaApplication.playingPodcast.showName.equals("")
                    ? RadioTelveniaApplication.playingPodcast.showName : getString(R.string.podcast),
                    RadioTelveniaApplication.playingPodcast.title);
            builder.setCoverUrl(RadioTelveniaApplication.playingPodcast.coverUrl);
            ChartEntry song = builder.build();
            currentSong = song;
            if (song != null && !song.coverUrl.equals("") && !currentSong.coverUrl.equals("null")) {
                RequestCreator requestBuilder = Picasso.with(getContext()).load(currentSong.coverUrl);
                requestBuilder.transform(ImageUtils.getImageTransformation());
                requestBuilder.into(coverLoadListener);
            } else {
                setCoverBitmap(null);
            }
        }
    }

    /**
     * Podcasts share a text with the episode title and media url. A live song with real info,
     * meaning non-empty and not the fallback texts, is Base64-encoded, sent to the shortener and
     * shared later by shareLinkListener. Without such a song, the program title and the app share
     * url are shared; an empty or "null" title shares nothing.
     */
    private void shareCurrentTrack() {
        Intent chooserIntent;
        if (isPodcast()) {
            StringBuilder msg = new StringBuilder().append(getString(R.string.share_msg_1))
                    .append(!RadioTelveniaApplication.playingPodcast.title.equals("")
                            ? " " + RadioTelveniaApplication.playingPodcast.title + " " + getString(R.string.share_msg_3) : "")
                    .append(" ").append(getString(R.string.app_name)).append("\n")
                    .append(RadioTelveniaApplication.playingPodcast.mediaUrl);
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, msg.toString());
            chooserIntent = Intent.createChooser(sendIntent, getString(R.string.share_msg));
        } else {
            ChartEntry song = currentSong;
            if (song != null && !song.title.equals("")
                    && !currentSong.title.equals(stationName)
                    && !currentSong.artist.equals("")
                    && !currentSong.artist.equals(programTitle)
                    && currentSong.hasInfo) {
                ChartEntry sharedSong = currentSong;
                String shareData = UrlBuilder.buildShareData("569", sharedSong.artist, sharedSong.title, sharedSong.coverUrl);
                fetchShortLink(Base64.encodeToString(shareData.getBytes(), Base64.DEFAULT), shareLinkListener);
                return;
            }
            if (programTitle.equals("") || programTitle.equals("null")) {
                return;
            }
            String msg = getString(R.string.share_msg_1) + " " + programTitle;
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT,
                    msg + "\n" + RadioTelveniaApplication.getRadioResult().settings.shareUrl);
            chooserIntent = Intent.createChooser(sendIntent, getString(R.string.share_msg));
        }
        startActivity(chooserIntent);
    }

    private void releasePlayer() {
        Log.d(TAG, "releaseExoPlayer");
        try {
            // The ads loader and view are detached before release, so neither keeps the
            // released player.
            if (adsLoader != null) {
                adsLoader.setPlayer(null);
            }
            if (playerView != null) {
                playerView.setPlayer(null);
            }
            if (exoPlayer != null) {
                exoPlayer.release();
                // Nulling exoPlayer makes the next video start build a new player.
                exoPlayer = null;
            }
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Shares the program title with the video share url, falling back to the general share url and
     * then to no url. An empty or "null" title shares nothing.
     */
    private void shareCurrentProgram() {
        if (!programTitle.equals("") && !programTitle.equals("null")) {
            StringBuilder msgBuilder = new StringBuilder();
            msgBuilder.append(getString(R.string.share_msg_4)).append(" ").append(programTitle);
            if (!RadioTelveniaApplication.getRadioResult().settings.videoShareUrl.equals("")) {
                msgBuilder.append("\n").append(RadioTelveniaApplication.getRadioResult().settings.videoShareUrl);
            } else if (!RadioTelveniaApplication.getRadioResult().settings.shareUrl.equals("")) {
                msgBuilder.append("\n").append(RadioTelveniaApplication.getRadioResult().settings.shareUrl);
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, msgBuilder.toString());
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_msg)));
        }
    }

    /**
     * The result is only logged and returned; both play paths ignore it and play either way.
     */
    private int requestAudioFocusForStream() {
        int result = MainActivity.audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        Log.d(TAG, result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "requestAudioFocus AUDIOFOCUS REQUEST GRANTED"
                : "requestAudioFocus AUDIOFOCUS REQUEST NOTGRANTED " + result);
        return result;
    }

    /**
     * Ends podcast mode: isPodcast becomes false, and the episode list and position are reset.
     */
    private void clearPodcastState() {
        RadioTelveniaApplication.playingPodcast = null;
        PodcastDetailsFragment.podcasts = null;
        PodcastDetailsFragment.position = 0;
        currentSong = null;
    }

    // Stream URLs may carry request headers (such as an authorization token) after the first line
    private static String withoutHeaders(String url) {
        // A url followed by CRLF and header lines comes back as the url alone; a url without
        // headers comes back unchanged.
        int headersStart = url.indexOf("\r\n");
        return headersStart >= 0 ? url.substring(0, headersStart) : url;
    }

    /**
     * Inflates the layout and binds every control, several of them (such as the playbar) taken
     * from the activity rather than from this view. It wires their listeners and TV focus styling,
     * then starts the mode chosen by initPlaybackState and sets up BASS. Layout choices come from
     * static state: the podcast or live layout from isPodcast, and audio or video from
     * isAudioMode.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_play, container, false);

        Log.d(TAG, "onCreateView isMultiChannel 1 " + tabId);
        logoBgView = rootView.findViewById(R.id.logo_bg);
        logoFrameLayout = rootView.findViewById(R.id.logo_radio_frame_layout);
        AppCompatImageView logoMaskImageView = rootView.findViewById(R.id.mask_imageview);
        logoCardView = rootView.findViewById(R.id.logo_radio_card_view);
        logoCardView.setCardElevation(0.0F);
        // With a video tab, each tab counts only its own kind of channel; otherwise all channels
        // count. More than one shows the prev and next buttons and the channel pickers. With 1
        // video and 3 audio channels, the video tab shows none of them and the play tab shows
        // them.
        boolean isMultiChannel = (MainActivity.hasVideoTab())
                ? (tabId == MainActivity.videoTabId ? RadioTelveniaApplication.getRadioResult().getVideoChannels().size() > 1
                : RadioTelveniaApplication.getRadioResult().getAudioChannels().size() > 1)
                : (RadioTelveniaApplication.getRadioResult().getAllChannels().size() > 1);
        overlayText = rootView.findViewById(R.id.play_overlay);
        audioLayout = rootView.findViewById(R.id.play_audio_layout);
        audioSupLayout = rootView.findViewById(R.id.play_audio_sup_layout);
        audioBottomLayout = rootView.findViewById(R.id.play_audio_bottom_layout);

        podcastSupLayout = rootView.findViewById(R.id.play_podcast_sup_layout);
        podcastBottomLayout = rootView.findViewById(R.id.play_podcast_bottom_layout);

        videoLayout = rootView.findViewById(R.id.play_video_layout);

        if (isAudioMode()) {
            audioLayout.setVisibility(View.VISIBLE);
            videoLayout.setVisibility(View.INVISIBLE);
        } else {
            audioLayout.setVisibility(View.INVISIBLE);
            videoLayout.setVisibility(View.VISIBLE);
        }

        // The activity's back button is hidden while this page is shown.
        getActivity().findViewById(R.id.back_imagebutton).setVisibility(View.GONE);

        creatingView = true;
        mainTitleView = (AppCompatTextView) requireActivity().findViewById(R.id.main_textview_title);

        videoFrameLayout = rootView.findViewById(R.id.play_video_frame_layout);
        videoProgressCard = rootView.findViewById(R.id.play_video_progress_card_view);
        videoCard = rootView.findViewById(R.id.play_video_card_view);
        videoProgressBar = rootView.findViewById(R.id.play_video_card_progress_bar);

        videoTitleLayout = rootView.findViewById(R.id.play_video_title_layout);
        // Opens the detail page of the program now on air, if the schedule has one.
        videoTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlanningItem currentSchedule = findCurrentSchedule();
                PlayerHost host = radioInterface;
                if (host != null && currentSchedule != null) {
                    host.showFragment(PlanningDetailFragment.newInstance(currentSchedule, getCurrentDayKey()));
                }
            }
        });
        videoTitleText = rootView.findViewById(R.id.play_video_title);
        videoDateRangeText = rootView.findViewById(R.id.play_video_date_range);
        if (radioInterface.isTallScreen()) {
            rootView.findViewById(R.id.play_video_logo_image_view).setVisibility(View.VISIBLE);
        }

        // A touch on the video goes fullscreen on TV and toggles play on other devices. Returning
        // false leaves the event to the views below.
        videoFrameLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MainActivity.isTelevision()) {
                    launchFullScreen();
                } else {
                    toggleVideoPlayPause();
                }
                return false;
            }
        });

        videoShareButton = rootView.findViewById(R.id.play_video_share_button);
        videoShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioTelveniaApplication.logFirebaseEvent("ONAIR_share_video");
                shareCurrentProgram();
            }
        });

        tvVideoChannelsLayout = rootView.findViewById(R.id.tv_video_channels_layout);
        tvVideoChannelsLayout.setVisibility(isMultiChannel && MainActivity.isTelevision() ? View.VISIBLE : View.GONE);
        tvVideoChannelsCard = rootView.findViewById(R.id.tv_video_channels_cardview);
        tvVideoChannelsCard.setCardBackgroundColor(MainActivity.accentColor);
        tvVideoChannelsCard.setOnFocusChangeListener(focusChangeListener);
        tvVideoChannelsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChannelPicker(v);
            }
        });

        tvVideoChannelsText = rootView.findViewById(R.id.tv_video_channels_textview);
        tvVideoChannelsText.setTextColor(MainActivity.tvTabBarColor);
        videoChannelsCard = rootView.findViewById(R.id.play_video_channels_cardview);
        videoChannelsCard.setCardBackgroundColor(MainActivity.accentColor);
        videoChannelsCard.setVisibility(isMultiChannel && !MainActivity.isTelevision() ? View.VISIBLE : View.INVISIBLE);
        videoChannelsCard.setOnFocusChangeListener(focusChangeListener);
        videoChannelsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChannelPicker(v);
            }
        });
        videoChannelsText = rootView.findViewById(R.id.play_video_channels_textview);
        videoChannelsText.setTextColor(MainActivity.tvTabBarColor);

        videoPlayPauseButton = rootView.findViewById(R.id.play_video_play_pause_button);
        videoPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleVideoPlayPause();
            }
        });
        videoPlayPauseButton.setOnFocusChangeListener(focusChangeListener);

        videoPrevButton = rootView.findViewById(R.id.play_video_prev_button);
        videoPrevButton.setVisibility(isMultiChannel ? View.VISIBLE : View.GONE);
        videoPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipChannel(-1);
            }
        });
        videoPrevButton.setOnFocusChangeListener(focusChangeListener);

        videoNextButton = rootView.findViewById(R.id.play_video_next_button);
        videoNextButton.setVisibility(isMultiChannel ? View.VISIBLE : View.GONE);
        videoNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipChannel(1);
            }
        });
        videoNextButton.setOnFocusChangeListener(focusChangeListener);

        videoCircleProgress = rootView.findViewById(R.id.play_video_circle_progress_bar);

        videoFullscreenButton = rootView.findViewById(R.id.play_video_fullscreen_button);
        videoFullscreenButton.setOnClickListener(v -> onFullscreenClick(v));
        videoFullscreenButton.setOnFocusChangeListener(focusChangeListener);

        videoVolumeButton = rootView.findViewById(R.id.play_video_volume_button);
        videoVolumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMute();
            }
        });
        videoVolumeButton.setOnFocusChangeListener(focusChangeListener);
        videoVolumeButton.setVisibility(MainActivity.isTelevision() ? View.GONE : View.VISIBLE);

        shareButton = rootView.findViewById(R.id.play_share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioTelveniaApplication.logFirebaseEvent("ONAIR_share_audio");
                shareCurrentTrack();
            }
        });

        podcastShareButton = rootView.findViewById(R.id.podcast_share_button);
        podcastShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioTelveniaApplication.logFirebaseEvent("PODCAST_share");
                shareCurrentTrack();
            }
        });

        // On TV, both video cards take 75% of the screen width in a 16:9 shape, so 1920 px gives
        // 1440 by 810. The volume bar and the share buttons are hidden there.
        if (MainActivity.isTelevision()) {
            videoCard.getLayoutParams().width = (int) (RadioTelveniaApplication.getScreenWidth() * 0.75);
            videoCard.getLayoutParams().height = (int) (RadioTelveniaApplication.getScreenWidth() * 0.75 * 0.5625);

            videoProgressCard.getLayoutParams().width = (int) (RadioTelveniaApplication.getScreenWidth() * 0.75);
            videoProgressCard.getLayoutParams().height = (int) (RadioTelveniaApplication.getScreenWidth() * 0.75 * 0.5625);

            volumeSeekLayout = rootView.findViewById(R.id.play_volume_seek_bar_layout);
            volumeSeekLayout.setVisibility(View.GONE);

            shareButton.setVisibility(View.GONE);
            videoShareButton.setVisibility(View.GONE);
            podcastShareButton.setVisibility(View.GONE);
        }

        tvChannelsLayout = rootView.findViewById(R.id.tv_channels_layout);
        tvChannelsLayout.setVisibility(isMultiChannel && MainActivity.isTelevision() ? View.VISIBLE : View.GONE);
        tvChannelsCard = rootView.findViewById(R.id.tv_channels_cardview);
        tvChannelsCard.setCardBackgroundColor(MainActivity.accentColor);
        tvChannelsCard.setOnFocusChangeListener(focusChangeListener);
        tvChannelsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChannelPicker(v);
            }
        });

        playChannelsCard = rootView.findViewById(R.id.play_channels_cardview);
        playChannelsCard.setCardBackgroundColor(MainActivity.accentColor);
        playChannelsCard.setVisibility(isMultiChannel && !MainActivity.isTelevision() ? View.VISIBLE : View.INVISIBLE);
        playChannelsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChannelPicker(v);
            }
        });
        playChannelsCard.setOnFocusChangeListener(focusChangeListener);
        playChannelsText = rootView.findViewById(R.id.play_channels_textview);
        playChannelsText.setTextColor(MainActivity.tvTabBarColor);

        radioLogoView = rootView.findViewById(R.id.logo_radio);
        radioLogoView.setNextFocusUpId(isPodcast() ? R.id.play_podcast_back_to_live_cardview : R.id.play_channels_cardview);
        // The logo opens the song details only when song info is enabled in settings or the
        // station has a metadata provider.
        if (!RadioTelveniaApplication.getRadioResult().settings.songInfoMode.equals("0")
                || (currentStation != null && !currentStation.metadataProviderUrl.equals(""))) {
            radioLogoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RadioTelveniaApplication.logFirebaseEvent("ONAIR_display_song_info");
                    if (!isPodcast() && currentSong != null) {
                        radioInterface.showRecordDetail(currentSong, false);
                    } else if (isPodcast() && RadioTelveniaApplication.playingPodcast.songInfo != null) {
                        radioInterface.showRecordDetail(RadioTelveniaApplication.playingPodcast.songInfo, true);
                    }
                }
            });
        }

        // The focus background goes on the logo's grandparent view.
        radioLogoView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ((View) v.getParent().getParent()).setBackgroundResource(hasFocus ? R.drawable.focus_background_rounded : 0);
            }
        });

        if (!radioInterface.isTablet() && !MainActivity.isTelevision()) resizeLogoDefault();
        artistText = rootView.findViewById(R.id.play_artist_text_view);
        titleText = rootView.findViewById(R.id.play_title_text_view);
        albumText = rootView.findViewById(R.id.play_album_text_view);
        newsScrollLayout = rootView.findViewById(R.id.play_audio_news_scroll_layout);
        newsScrollLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radioInterface.setSelectedTab(MainActivity.menuTabId);
                MenuWrapperFragment menuWrapperFragment = (MenuWrapperFragment) radioInterface.getFragmentAt(MainActivity.menuTabId);
                if (menuWrapperFragment != null) {
                    FragmentTransaction transaction = menuWrapperFragment.getChildFragmentManager().beginTransaction();
                    NewsCategoryFragment fragment = NewsCategoryFragment.newInstance();
                    String fragmentTag = NewsListFragment.TAG;
                    transaction.replace(R.id.menu_wrapper_anchor, fragment, fragmentTag);
                    transaction.addToBackStack(fragmentTag);
                    transaction.commit();
                }
            }
        });
        newsScrollText = rootView.findViewById(R.id.play_audio_news_scroll_textview);
        heartButton = rootView.findViewById(R.id.play_heart_button);
        heartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHeartClick();
            }
        });
        heartButton.setOnFocusChangeListener(focusChangeListener);
        prevButton = rootView.findViewById(R.id.play_prev_button);
        prevButton.setVisibility(isMultiChannel ? View.VISIBLE : View.GONE);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipChannel(-1);
            }
        });
        prevButton.setOnFocusChangeListener(focusChangeListener);

        nextButton = rootView.findViewById(R.id.play_next_button);
        nextButton.setVisibility(isMultiChannel ? View.VISIBLE : View.GONE);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipChannel(1);
            }
        });
        nextButton.setOnFocusChangeListener(focusChangeListener);

        playPauseButton = rootView.findViewById(R.id.play_play_pause_button);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
            }
        });
        playPauseButton.setOnFocusChangeListener(focusChangeListener);
        circleProgressBar = rootView.findViewById(R.id.play_circle_progress_bar);
        MainActivity.setProgressBarColor(circleProgressBar, MainActivity.accentColor);
        circleProgressBar.setVisibility(View.GONE);

        volumeButton = rootView.findViewById(R.id.play_volume_button);
        ((MainActivity) getActivity()).updateVolumeIcons();
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVolumeButtonClick();
            }
        });
        volumeButton.setOnFocusChangeListener(focusChangeListener);
        volumeButton.setVisibility(MainActivity.isTelevision() ? View.GONE : View.VISIBLE);
        Log.d(TAG, "sCurVolume " + MainActivity.currentVolume);
        volumeSeekBar = rootView.findViewById(R.id.play_volume_seek_bar);
        volumeSeekBar.setMax(MainActivity.maxVolume);
        volumeSeekBar.setProgress(MainActivity.currentVolume.intValue());

        // Every change, from touch or from code, sets the system music volume, records the time
        // for the auto-hide thread, and updates the volume icons.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (creatingView && !MainActivity.isVolumeFromKeys()) {
                    Log.d(TAG, "sCurVolume setStreamVolume mCreatingView " + progress);
                    creatingView = false;
                }
                MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                Log.d(TAG, "sCurVolume setStreamVolume " + progress);
                lastVolumeTouch = SystemClock.uptimeMillis();
                MainActivity.currentVolume = progress;
                ((MainActivity) getActivity()).updateVolumeIcons();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The playbar lives in the activity, so these views are shared by all instances and
        // recolored on each creation.
        playbarPlayPauseButton = requireActivity().findViewById(R.id.playbar_play_pause_button);
        playbarPlayPauseButton.setColorFilter(MainActivity.iconColor, PorterDuff.Mode.SRC_IN);
        playbarProgressBar = getActivity().findViewById(R.id.playbar_circle_progress_bar);
        MainActivity.setProgressBarColor(playbarProgressBar, MainActivity.accentColor);
        playbarVolumeButton = getActivity().findViewById(R.id.playbar_volume_button);
        playbarVolumeButton.setColorFilter(MainActivity.iconColor, PorterDuff.Mode.SRC_IN);
        playbarArtistText = getActivity().findViewById(R.id.playbar_artist_text_view);
        playbarArtistText.setTextColor(MainActivity.iconColor);
        playbarTitleText = getActivity().findViewById(R.id.playbar_title_text_view);
        playbarTitleText.setTextColor(MainActivity.iconColor);
        playbarLogo = getActivity().findViewById(R.id.playbar_logo);

        playbarPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
            }
        });

        Log.d(TAG, "onCreateView1");

        podcastListButton = rootView.findViewById(R.id.play_podcast_list_button);
        podcastBackCard = rootView.findViewById(R.id.play_podcast_back_to_live_cardview);
        podcastBackText = rootView.findViewById(R.id.play_podcast_back_to_live_textview);
        podcastPrevButton = rootView.findViewById(R.id.play_podcast_prev_button);
        podcastPlayPauseButton = rootView.findViewById(R.id.play_podcast_play_pause_button);
        podcastProgressBar = rootView.findViewById(R.id.play_podcast_circle_progress_bar);
        podcastNextButton = rootView.findViewById(R.id.play_podcast_next_button);
        podcastSeekBar = rootView.findViewById(R.id.play_podcast_slider_seek_bar);
        podcastTimerPos = rootView.findViewById(R.id.play_podcast_timer_pos);
        podcastTimerLength = rootView.findViewById(R.id.play_podcast_timer_length);

        podcastListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPodcastList();
            }
        });
        podcastListButton.setOnFocusChangeListener(focusChangeListener);

        podcastBackText.setText(R.string.podcast_back_to_live);
        podcastBackText.setTextColor(MainActivity.tvTabBarColor);
        podcastBackCard.setCardBackgroundColor(MainActivity.accentColor);
        podcastBackCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchStation(RadioTelveniaApplication.getRadioResult().getDefaultStation());
            }
        });
        podcastBackCard.setOnFocusChangeListener(focusChangeListener);

        podcastProgressBar.setVisibility(View.GONE);
        podcastPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
            }
        });
        podcastPlayPauseButton.setOnFocusChangeListener(focusChangeListener);

        Podcast prevPodcast = RadioTelveniaApplication.playingPodcast;
        // Episodes with songInfo hide the previous and next buttons.
        podcastPrevButton.setVisibility(prevPodcast != null && prevPodcast.songInfo != null ? View.GONE : View.VISIBLE);
        podcastPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartOrPrevious();
            }
        });
        podcastPrevButton.setOnFocusChangeListener(focusChangeListener);

        Podcast nextPodcast = RadioTelveniaApplication.playingPodcast;
        podcastNextButton.setVisibility(nextPodcast != null && nextPodcast.songInfo != null ? View.GONE : View.VISIBLE);
        podcastNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipPodcast(1);
            }
        });
        podcastNextButton.setOnFocusChangeListener(focusChangeListener);

        // Podcasts swap the live top and bottom bars for the podcast ones, and hide the news
        // ticker and the artist line.
        if (isPodcast()) {
            audioSupLayout.setVisibility(View.GONE);
            audioBottomLayout.setVisibility(View.GONE);
            podcastSupLayout.setVisibility(View.VISIBLE);
            newsScrollLayout.setVisibility(View.GONE);
            podcastBottomLayout.setVisibility(View.VISIBLE);
            artistText.setVisibility(View.GONE);
        } else {
            audioSupLayout.setVisibility(View.VISIBLE);
            audioBottomLayout.setVisibility(View.VISIBLE);
            podcastSupLayout.setVisibility(View.GONE);
            podcastBottomLayout.setVisibility(View.GONE);
            artistText.setVisibility(View.VISIBLE);
        }

        // The time label follows the bar. While the user drags, seeking keeps the progress loop
        // off the bar; on release, the chosen second is turned into a byte position and set. A
        // position BASS cannot reach shows a snackbar.
        podcastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                podcastTimerPos.setText(DateUtils.formatElapsedTime(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                long position = BASS.BASS_ChannelSeconds2Bytes(streamHandle, seekBar.getProgress());
                if (!BASS.BASS_ChannelSetPosition(streamHandle, position, BASS.BASS_POS_BYTE)
                        && BASS.BASS_ErrorGetCode() == BASS.BASS_ERROR_POSITION) {
                    Snackbar s = Snackbar.make(rootView, R.string.podcast_no_position_snack_error_msg, Snackbar.LENGTH_SHORT);
                    s.setAction("Action", null);
                    s.show();
                }
                seeking = false;
            }
        });

        applyTextColors();

        // Audio mode sets up at once. Video mode defers setup to the view's message queue, so it
        // runs after onCreateView returns and the view is attached, and setVideoFlagAndPlay reads
        // the card widths then rather than during inflation.
        if (isAudioMode()) {
            initPlaybackState();
        } else {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    initPlaybackState();
                }
            });
        }

        // BASS is set up after the mode is chosen, and a paused replay is checked last.
        initBassPlayer();
        autoPlayCheck(2);

        return rootView;
    }

    /**
     * Shrinks the logo by offset pixels when banners or an ad unit are shown; null takes the
     * banner height. A 300 px logo size with a 50 px banner gives 250 px.
     */
    public void resizeLogoForBanner(Integer offset) {
        if (offset == null) {
            offset = MainActivity.bannerHeight;
        }
        if (radioInterface.hasRotatingBanners("resizeLogoForBanner") || radioInterface.hasAdMobId()) {
            radioLogoView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.play_cover_dimen) - offset.intValue();
            radioLogoView.getLayoutParams().width = (int) getResources().getDimension(R.dimen.play_cover_dimen) - offset.intValue();
        }
    }

    /**
     * BASS_Free releases the whole BASS setup and every stream, so the next initBassPlayer runs
     * BASS_Init fresh. Audio focus is then abandoned and the video player released.
     */
    @Override
    public void onDestroy() {
        BASS.BASS_Free();
        MainActivity.audioManager.abandonAudioFocus(audioFocusListener);
        Log.d(TAG, "onDestroy abandon AUDIOFOCUS");
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Shrinks the logo by offset pixels when the station has news.
     */
    public void resizeLogoForNews(Integer offset) {
        if (!currentStation.newsUrl.equals("")) {
            Log.d(TAG, "resizeLogoForNews offset " + offset);
            radioLogoView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.play_cover_dimen) - offset.intValue();
            radioLogoView.getLayoutParams().width = (int) getResources().getDimension(R.dimen.play_cover_dimen) - offset.intValue();
        }
    }

    public Station getCurrentStation() {
        return currentStation;
    }

    /**
     * The usual path for a new cover; null means fall back to the logo.
     */
    void setCoverBitmap(Bitmap coverBitmap) {
        rotateLogo(coverBitmap, false);
    }

    /**
     * Runs on the main looper. It schedules the buffering-text check, and stores the cover as the
     * static coverBitmap only for non-rotating calls and only when it is not the default logo. It
     * then animates, unless an animation call is already under way, in which case only the text is
     * redrawn. The rotation loop passes rotateLogo true to alternate logo and cover without
     * changing the stored cover.
     */
    void rotateLogo(final Bitmap coverBitmap, final Boolean rotateLogo) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                scheduleSongRefresh();
                Log.d(TAG, "rotateLogo 1a");

                if (!rotateLogo) {
                    if (coverBitmap != defaultLogoBitmap) {
                        PlayFragment.coverBitmap = coverBitmap;
                    }
                }

                if (!logoRotating) {
                    Log.d(TAG, "rotateLogo b");
                    logoRotating = true;
                    try {
                        animateLogoRotation(coverBitmap, rotateLogo);
                    } finally {
                        Log.d(TAG, "rotateLogo 8b finally");
                        logoRotating = false;
                    }
                } else {
                    Log.d(TAG, "rotateLogo 2 don't turn");
                    updateSongInfoViews();
                }
            }
        });
    }

    /**
     * Ends the marquee loop at its next wake and drops the host reference.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        marqueeRunning = false;
        radioInterface = null;
    }

    /**
     * Runs only in audio mode or for podcasts. BASS is started on the default device at 44100 Hz.
     * If BASS was already started, it reports BASS_ERROR_ALREADY, and this returns before the
     * settings, plugins, autoplay check and poll runnable below. Any other failure shows an error
     * and the stopped state.
     */
    public void initBassPlayer() {
        Log.d(TAG, "step50");
        if (!isAudioMode() && !isPodcast()) {
            return;
        }
        Log.d(TAG, "step51");

        Log.d(TAG, "step1 Init1");
        if (!BASS.BASS_Init(-1, 44100, 131072)) {
            if (BASS.BASS_ErrorGetCode() == BASS.BASS_ERROR_ALREADY) {
                Log.d(TAG, "step1 error 14: already");
                return;
            }
            reportBassError(getString(R.string.cant_initialize_error_msg) + "\n\n"
                    + getString(R.string.splash_dialog_check_connection_msg));
            showStoppedState();
            return;
        }
        // NetBuffer is the network buffer length in ms, and NetPrebuffer is the percent of it
        // filled before playing. The defaults 25000 and 20 buffer about 5 s first, and the app
        // settings may override both.
        JSONObject bassConfig = RadioTelveniaApplication.getRadioResult().settings.getJson().optJSONObject("BASSConfig");
        int netBuffer = 25000;
        int netPrebuffer = 20;
        if (bassConfig != null) {
            netPrebuffer = bassConfig.optInt("NetPrebuffer", 20);
            netBuffer = bassConfig.optInt("NetBuffer", 25000);
        }
        Log.d(TAG, "step1 Init2 - netPrebuffer: " + netPrebuffer + " - netBuffer: " + netBuffer);

        BASS.BASS_SetConfig(21, 1);
        // Stream creation waits for the prebuffer to fill before it returns.
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PREBUF_WAIT, 1);
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PREBUF, netPrebuffer);
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_BUFFER, netBuffer);
        // Every stream request sends this user agent.
        BASS.BASS_SetConfigPtr(BASS.BASS_CONFIG_NET_AGENT, "StreamApp/Android");
        // Loads the HLS and SSL plugins from their library files.
        BASS.BASS_PluginLoad("libbasshls.so", 0);
        BASS.BASS_PluginLoad("libbass_ssl.so", 0);
        Log.d(TAG, "step60");

        autoPlayCheck(1);
        // Polls the channel state until playback starts, stops or stalls for too long
        pollRunnable = new Runnable() {
            // Each run reads the channel state. Stopped shows the stopped state; playing shows the
            // playing state and refreshes the cover or tags; both reset the counter and end the
            // polling. Any other state shows buffering and polls again in 50 ms, up to 200 times
            // (about 10 s), after which the stream is stopped and started afresh.
            @Override
            public void run() {
                int state = BASS.BASS_ChannelIsActive(streamHandle);
                if (state == BASS.BASS_ACTIVE_STOPPED) {
                    showStoppedState();
                    stallCounter = 0.0;
                } else if (state == BASS.BASS_ACTIVE_PLAYING) {
                    showPlayingState();
                    stallCounter = 0.0;
                    if (isPodcast()) {
                        loadPodcastCover();
                    } else {
                        updateMetadataFromStream();
                    }
                } else {
                    // The state is read again, so a stream that started playing since the first
                    // read does not show buffering.
                    if (BASS.BASS_ChannelIsActive(streamHandle) != BASS.BASS_ACTIVE_PLAYING) {
                        showBufferingState(true);
                    }
                    stallCounter += 1.0;
                    if (stallCounter <= 200.0) {
                        pollHandler.postDelayed(pollRunnable, 50L);
                    } else {
                        stallCounter = 0.0;
                        stopMusic();
                        startPlaybackService();
                    }
                }
            }
        };
    }

    /**
     * Sets audioPlaying and shows the spinners and pause icons on all three sets of controls.
     * withInfo also shows the progress as 100 minus the buffering figure from BASS, so 30 gives
     * 70. If a song lookup is still shown, the artist line says buffering is done and the album
     * line is cleared.
     */
    public void showBufferingState(Boolean withInfo) {
        audioPlaying = true;
        circleProgressBar.setVisibility(View.VISIBLE);
        playPauseButton.setVisibility(View.VISIBLE);
        playPauseButton.setImageResource(R.drawable.ic_ms_pause);
        podcastProgressBar.setVisibility(View.VISIBLE);
        podcastPlayPauseButton.setVisibility(View.VISIBLE);
        podcastPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
        playbarProgressBar.setVisibility(View.VISIBLE);
        playbarPlayPauseButton.setVisibility(View.VISIBLE);
        playbarPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
        if (withInfo) {
            int perc = 100 - (int) BASS.BASS_StreamGetFilePosition(streamHandle, BASS.BASS_FILEPOS_BUFFERING);
            artistText.setText(String.format(getString(R.string.buffering_msg), perc));
            playbarArtistText.setText(String.format(getString(R.string.buffering_msg), perc));
            if (titleText.getText().toString().contains(getString(R.string.buffering_msg_looking_for))) {
                artistText.setText(R.string.buffering_completed);
                albumText.setText("");
                playbarArtistText.setText(R.string.buffering_completed);
            }
        }
    }

    /**
     * Hides the spinners, shows the pause icons and clears audioPlaying. It must be called on the
     * UI thread, as the poll does.
     */
    public void showPlayingState() {
        audioPlaying = false;
        playPauseButton.setVisibility(View.VISIBLE);
        playPauseButton.setImageResource(R.drawable.ic_ms_pause);
        circleProgressBar.setVisibility(View.GONE);
        podcastPlayPauseButton.setVisibility(View.VISIBLE);
        podcastPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
        podcastProgressBar.setVisibility(View.GONE);
        playbarPlayPauseButton.setVisibility(View.VISIBLE);
        playbarPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
        playbarProgressBar.setVisibility(View.GONE);
        radioInterface.refreshMediaSession();
    }

    /**
     * Moves the player to a new view, detaching it from the old one first.
     */
    public void setPlayerView(PlayerView newView) {
        if (playerView != null) {
            playerView.setPlayer(null);
        }
        playerView = newView;
        newView.setPlayer(exoPlayer);
    }

    /**
     * A null logo shows the station logo, or the app logo when the station has no url: a GIF url
     * is loaded animated with Glide, and anything else shows defaultLogoBitmap. A given bitmap is
     * shown as it is, unless currentSong's cover url is a GIF, in which case Glide loads that url.
     * With no currentSong, the NullPointerException is logged and the view stays as it was.
     */
    void loadLogoImage(Bitmap logo) {
        try {
            if (logo == null) {
                String logoUrl;
                if (currentStation != null && !currentStation.logoUrl.equals("")) {
                    logoUrl = currentStation.logoUrl;
                } else {
                    logoUrl = RadioTelveniaApplication.getRadioResult().getLogoUrl();
                }
                if (!ImageUtils.isGifUrl(logoUrl)) {
                    radioLogoView.setImageBitmap(defaultLogoBitmap);
                    return;
                }
                Glide.with(getContext()).asGif().load(logoUrl).diskCacheStrategy(DiskCacheStrategy.ALL).into(radioLogoView);
            } else {
                if (!ImageUtils.isGifUrl(currentSong.coverUrl)) {
                    radioLogoView.setImageBitmap(logo);
                    return;
                }
                Glide.with(getContext()).asGif().load(currentSong.coverUrl).diskCacheStrategy(DiskCacheStrategy.ALL).into(radioLogoView);
            }
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Clears audioPlaying at once and posts the view changes, so BASS and worker threads may call
     * it. It also redraws the song text and refreshes the media session.
     */
    public void showStoppedState() {
        audioPlaying = false;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    playPauseButton.setVisibility(View.VISIBLE);
                    playPauseButton.setImageResource(R.drawable.ic_ms_play);
                    circleProgressBar.setVisibility(View.GONE);
                    podcastPlayPauseButton.setVisibility(View.VISIBLE);
                    podcastPlayPauseButton.setImageResource(R.drawable.ic_ms_play);
                    podcastProgressBar.setVisibility(View.GONE);
                    playbarPlayPauseButton.setVisibility(View.VISIBLE);
                    playbarPlayPauseButton.setImageResource(R.drawable.ic_ms_play);
                    playbarProgressBar.setVisibility(View.GONE);
                    updateSongInfoViews();
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
                radioInterface.refreshMediaSession();
            }
        });
    }

    public void showVideoBufferingGraphic() {
        Log.d(TAG, "initializePlayer setVideoBufferingGraphic");
        videoProgressCard.setVisibility(View.VISIBLE);
        videoCard.setVisibility(View.INVISIBLE);
        videoPlayPauseButton.setVisibility(View.VISIBLE);
        videoPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
        videoCircleProgress.setVisibility(View.VISIBLE);
        videoProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Stops the video and the progress loop, saves the background so onResume can put it back, and
     * clears the rotation guard.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        stopVideoPlayer();
        stopProgressLoop();
        savedLogoDrawable = logoBgView.getDrawable();
        logoRotating = false;
        super.onPause();
        OrientationManager.getInstance().removeListener(this);
    }

    public void showVideoPlayGraphic() {
        Log.d(TAG, "initializePlayer setVideoPlayGraphic");
        videoProgressCard.setVisibility(View.INVISIBLE);
        videoCard.setVisibility(View.VISIBLE);
        videoPlayPauseButton.setVisibility(View.VISIBLE);
        videoPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
        videoCircleProgress.setVisibility(View.INVISIBLE);
        videoProgressBar.setVisibility(View.VISIBLE);
        // The controller shows only for media of 3 minutes (180000 ms) or more. An unknown
        // duration, as for live streams, is ExoPlayer's negative TIME_UNSET, so the controller
        // stays hidden.
        playerView.setUseController(exoPlayer.getDuration() >= 180000L);
    }

    public void showVideoStopGraphic() {
        Log.d(TAG, "initializePlayer setVideoStopGraphic");
        videoProgressCard.setVisibility(View.VISIBLE);
        videoCard.setVisibility(View.INVISIBLE);
        videoPlayPauseButton.setVisibility(View.VISIBLE);
        videoPlayPauseButton.setImageResource(R.drawable.ic_ms_play);
        videoCircleProgress.setVisibility(View.INVISIBLE);
        videoProgressBar.setVisibility(View.INVISIBLE);
        setVideoCardImage();
    }

    /**
     * Posted to the main looper 50 ms later, so the worker thread of a PlaybackTask may call it.
     */
    void showErrorDialog(final String message) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.app_name);
                builder.setIcon(R.mipmap.ic_launcher);
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, null).show();
            }
        }, 50L);
    }

    /**
     * Brings the page up to date. In video mode it restarts the video only when fullscreen is on
     * and allowed. Audio and podcast modes restart playback if requested or on TV, show the
     * channel's real state, reload the volume and song text, restart the marquee, and rebuild the
     * background and logo from the cover or the default logo. Other modes stop after the size
     * adjustment.
     */
    @Override
    public void onResume() {
        super.onResume();
        RadioTelveniaApplication.logFirebaseEvent("ONAIR_display");
        if (tabId == radioInterface.getSelectedTab()) {
            mainTitleView.setText(programTitle);
        }
        OrientationManager.getInstance().addListener(this);
        Log.d(TAG, "onResume");
        // The scroll view is scrolled to its bottom once the post runs.
        final ScrollView scroll = (ScrollView) rootView.findViewById(R.id.play_scroll_view);
        if (scroll != null) {
            scroll.post(new Runnable() {
                @Override
                public void run() {
                    scroll.fullScroll(View.FOCUS_DOWN);
                }
            });
        }

        if (getVideoFlag()) {
            Log.d(TAG, "onResume 2");
            if (radioInterface.getMediaHelper().isFullscreenAllowed() && radioInterface.getMediaHelper().isFullScreen()) {
                Log.d(TAG, "onResume 3");
                startVideo();
            }
            adjustLogoSizeForOrientation();
            return;
        }
        adjustLogoSizeForOrientation();

        if (!isAudioMode() && !isPodcast()) return;

        int state = BASS.BASS_ChannelIsActive(streamHandle);
        // On TV, playback resumes whenever the channel is stopped or paused.
        if ((autoPlayOnResume || MainActivity.isTelevision()) && (state == BASS.BASS_ACTIVE_STOPPED || state == BASS.BASS_ACTIVE_PAUSED)) {
            togglePlayPause();
        }
        if (state == BASS.BASS_ACTIVE_PLAYING) {
            showPlayingState();
        } else if (state != BASS.BASS_ACTIVE_STALLED && !connectionLost) {
            showStoppedState();
        } else {
            showBufferingState(false);
        }
        MainActivity.currentVolume = Objects.requireNonNull(MainActivity.audioManager).getStreamVolume(AudioManager.STREAM_MUSIC);
        ((MainActivity) getActivity()).updateVolumeIcons();
        updateSongInfoViews();
        startMarqueeLoop();

        if (savedLogoDrawable != null) {
            logoBgView.setImageDrawable(savedLogoDrawable);
        }

        if (coverBitmap != null) {
            try {
                // In podcast mode currentStation is null; the NullPointerException is caught here,
                // and the background keeps the drawable restored above.
                if (currentStation.backgroundMode.equals("bgOnair")) {
                    logoBgView.setImageBitmap(backgroundBitmap);
                } else {
                    Blurry.Composer blurComposer = Blurry.with(getActivity());
                    blurComposer.radius(blurRadius);
                    blurComposer.sampling(blurSampling);
                    blurComposer.async();
                    blurComposer.from(coverBitmap).into(logoBgView);
                }
            } catch (Exception | OutOfMemoryError e) {
                Log.e(TAG, e.toString());
            }
            // The tag of the logo view records whether the cover or the plain logo is shown;
            // animateLogoRotation checks it for "radioLogoTag".
            loadLogoImage(coverBitmap);
            radioLogoView.setTag(coverBitmap);
            playbarLogo.setImageBitmap(coverBitmap);
        } else {
            try {
                if (currentStation.backgroundMode.equals("bgOnair")) {
                    logoBgView.setImageBitmap(backgroundBitmap);
                } else {
                    Blurry.Composer blurComposer = Blurry.with(getActivity());
                    blurComposer.radius(blurRadius);
                    blurComposer.sampling(blurSampling);
                    blurComposer.async();
                    blurComposer.from(backgroundBitmap).into(logoBgView);
                }
            } catch (Exception | OutOfMemoryError e) {
                Log.e(TAG, e.toString());
            }
            loadLogoImage(null);
            radioLogoView.setTag("radioLogoTag");
            playbarLogo.setImageBitmap(defaultLogoBitmap);
        }

        // autoPlayOnResume is used only once. When it was set, the toggle above started playback,
        // and that starts the progress loop itself.
        if (!autoPlayOnResume) {
            startProgressLoop();
            loadPodcastCover();
        } else {
            autoPlayOnResume = false;
        }
    }

    /**
     * Null is ignored, and podcast mode ends first. An audio station other than the current one
     * goes through setVideoFlagAndPlay. A video station that is not already playing is started
     * when autoplay is on, and shown stopped otherwise.
     */
    public void switchStation(final Station item) {
        if (item == null) return;

        if (isPodcast()) {
            clearPodcastState();
            setCoverBitmap(null);
        }

        if (item.type.equals("AudioLive") && !item.equals(currentStation)) {
            setVideoFlagAndPlay(item, radioInterface.isAutoplayEnabled());
        } else if (item.type.equals("VideoLive") && (!item.equals(currentVideoStation) || !isVideoPlaying())) {
            if (radioInterface.isAutoplayEnabled()) {
                startVideoForStation(item);
            } else {
                setVideoFlagAndPlay(item, false);
            }
        }
    }

    /**
     * Logs the message with the BASS error code and shows it in a dialog.
     */
    void reportBassError(String message) {
        String logMessage = String.format(getString(R.string.error_code_log_msg), message,
                BASS.BASS_ErrorGetCode());
        Log.e(TAG, logMessage);
        showErrorDialog(message);
    }

    /**
     * A playing video goes fullscreen now. Otherwise the video is started, reusing the player when
     * one exists, and fullscreen is tried 500 ms later; enterFullScreen does nothing if fullscreen
     * is not allowed.
     */
    public void launchFullScreen() {
        if (isVideoPlaying()) {
            Log.d(TAG, "enterFullScreen launchFullScreen 1 " + tabId);
            enterFullScreen();
        } else {
            if (exoPlayer != null && currentVideoStation != null) {
                Log.d(TAG, "enterFullScreen launchFullScreen 2 " + tabId);
                initializePlayerDefault(UrlBuilder.buildStreamUrl(currentVideoStation), null);
            } else {
                Log.d(TAG, "enterFullScreen launchFullScreen 3 " + tabId);
                startVideo();
            }
            new Handler().postDelayed(() -> enterFullScreenDelayed(), 500L);
        }
    }

    /**
     * Runs only for stations with a metadata provider. One thread, holding metadataLock, fetches
     * at once and then every 15 s while the channel plays. The check follows the sleep, so at
     * least one fetch happens even when playback has ended.
     */
    public void startMetadataProviderMonitoring() {
        String url = currentStation != null ? currentStation.metadataProviderUrl : "";
        Log.d(TAG, "startMetadataProviderMonitoring 1 " + url);
        if (url.equals("")) {
            return;
        }
        Log.d(TAG, "startMetadataProviderMonitoring 2");
        Runnable monitoringRunnable = new Runnable() {
            public void run() {
                if (metadataLock.tryLock()) {
                    try {
                        do {
                            fetchMetadataProvider();
                            try {
                                Thread.sleep(15000L);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                        } while (BASS.BASS_ChannelIsActive(streamHandle) == BASS.BASS_ACTIVE_PLAYING);
                    } finally {
                        metadataLock.unlock();
                    }
                }
            }
        };
        new Thread(monitoringRunnable).start();
    }

    public void onHeartClick() {
        toggleFavorite(true);
    }

    /**
     * Updates the podcast position every second until the stream stops or stopProgressLoop is
     * called. If another loop already holds progressLock, only the duration is refreshed.
     */
    public void startProgressLoop() {
        if (!isPodcast()) {
            return;
        }
        // Cleared before the thread starts, so a stop requested earlier does not end the new loop.
        progressStopRequested = false;
        Runnable progressRunnable = new Runnable() {
            public void run() {
                if (progressLock.tryLock()) {
                    try {
                        updateDurationDisplay();
                        do {
                            updateProgressDisplay();
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                        } while (BASS.BASS_ChannelIsActive(streamHandle) == BASS.BASS_ACTIVE_PLAYING && !progressStopRequested);
                    } finally {
                        progressLock.unlock();
                    }
                } else {
                    updateDurationDisplay();
                }
            }
        };
        new Thread(progressRunnable).start();
    }

    /**
     * Tries to add the song and, if that reports no change, tries to remove it, so the heart works
     * as a toggle. Each success updates the heart and, when asked, shows the snackbar. The media
     * session and the favorites refresh whenever a song exists.
     */
    public void toggleFavorite(Boolean showSnackBar) {
        ChartEntry song = currentSong;
        if (song != null) {
            if (song.addFavorite(getContext())) {
                heartButton.setImageResource(R.drawable.ic_ms_heart_filled);
                if (showSnackBar) {
                    showFavoriteSnack(true);
                }
            } else if (currentSong.removeFavorite(getContext())) {
                heartButton.setImageResource(R.drawable.ic_ms_heart);
                if (showSnackBar) {
                    showFavoriteSnack(false);
                }
            }
            radioInterface.refreshMediaSession();
            radioInterface.refreshFavorites();
        }
    }

    /**
     * Runs only when the theme's logo animation is 1. One thread, holding rotationLock, waits 20
     * s, shows the default logo, shows the cover 3 s later, and repeats after another 20 s while
     * the channel plays. These calls pass rotateLogo true, so they never change the stored cover.
     */
    public void startRotationLoop() {
        if (RadioTelveniaApplication.getRadioResult().getTheme().logoAnimation.intValue() == 1) {
            Log.d(TAG, "startRotationLoop");
            Runnable rotationRunnable = new Runnable() {
                public void run() {
                    if (rotationLock.tryLock()) {
                        try {
                            try {
                                Thread.sleep(20000L);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                            do {
                                rotateLogo(defaultLogoBitmap, true);
                                try {
                                    Thread.sleep(3000L);
                                } catch (InterruptedException e) {
                                    Log.e(TAG, e.toString());
                                }
                                rotateLogo(coverBitmap, true);
                                try {
                                    Thread.sleep(20000L);
                                } catch (InterruptedException e) {
                                    Log.e(TAG, e.toString());
                                }
                            } while (BASS.BASS_ChannelIsActive(streamHandle) == BASS.BASS_ACTIVE_PLAYING);
                        } finally {
                            rotationLock.unlock();
                        }
                    }
                }
            };
            new Thread(rotationRunnable).start();
        }
    }

    /**
     * Muting keeps the old volume in previousVolume and sets 0; unmuting restores it. The playbar
     * goes back to its info view, and the slider hides.
     */
    public void onClickMuteButton() {
        Log.d(TAG, "onClickMuteButton sCurVolume " + MainActivity.currentVolume);
        if (MainActivity.currentVolume.intValue() > 0) {
            MainActivity.previousVolume = MainActivity.currentVolume;
            MainActivity.currentVolume = 0;
        } else {
            MainActivity.currentVolume = MainActivity.previousVolume;
        }
        ((LinearLayout) getActivity().findViewById(R.id.playbar_volume_layout)).setVisibility(View.GONE);
        ((LinearLayout) getActivity().findViewById(R.id.playbar_info_layout)).setVisibility(View.VISIBLE);
        volumeSeekBar.setVisibility(View.INVISIBLE);
        MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.currentVolume, 0);
        ((MainActivity) getActivity()).updateVolumeIcons();
    }

    /**
     * Marks the start, shows the selected video station with playback, then shows the buffering
     * graphic. Nothing happens without a selected station.
     */
    public void startVideo() {
        Station videoStation = currentVideoStation;
        if (videoStation != null) {
            videoPlaying = true;
            setVideoFlagAndPlay(videoStation, videoPlaying);
            showVideoBufferingGraphic();
        }
    }

    /**
     * Debounced: a switch blocks further switches for 1500 ms, and the finally block clears the
     * flag even if the switch throws.
     */
    public void skipRadioChannel(int direction) {
        if (!channelSwitchBusy) {
            try {
                channelSwitchBusy = true;
                RadioTelveniaApplication.logFirebaseEvent("ONAIR_switch_channels");
                switchChannelsInRadioList(direction);
            } finally {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        channelSwitchBusy = false;
                    }
                }, 1500L);
            }
        }
    }

    public void startVideoForStation(Station station) {
        if (station.type.equals("VideoLive")) {
            currentVideoStation = station;
            Log.d(TAG, "initializePlayer startVideo 4");
            startVideo();
        }
    }

    /**
     * The same debounce as skipRadioChannel, applied over all channels.
     */
    public void skipChannel(int direction) {
        if (!channelSwitchBusy) {
            try {
                channelSwitchBusy = true;
                RadioTelveniaApplication.logFirebaseEvent("ONAIR_switch_channels");
                switchChannelsInList(direction);
            } finally {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        channelSwitchBusy = false;
                    }
                }, 1500L);
            }
        }
    }

    public void stopMusic() {
        stopMusicAndService(false);
    }

    public void skipPodcast(int direction) {
        seekPodcast(direction, false);
    }

    /**
     * Stops the meter, the progress loop and the channel, shows the stopped state, and asks
     * PlayService to leave the foreground. serviceStarted is cleared, so the next play starts the
     * service again. withService also cancels the notification 200 ms later.
     */
    public void stopMusicAndService(boolean withService) {
        radioInterface.stopMeter();
        stopProgressLoop();
        BASS.BASS_ChannelStop(streamHandle);
        showStoppedState();
        Log.d(TAG, "playMusic stopMusic 1");
        Log.d(TAG, "playMusic stopMusic 2 stop service");
        serviceStarted = false;
        LocalBroadcastManager.getInstance(getContext())
                .sendBroadcast(new Intent("com.telvenia.teleromauno.playservice").setAction("com.telvenia.teleromauno.stopforeground"));
        if (withService) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancelPlaybackNotification();
                }
            }, 200L);
        }
    }

    /**
     * Debounced by seekBusy until 1500 ms after the episode change. wasPlaying is true when called
     * at the end of an episode, so the next one plays; from a button, it depends on the channel
     * state.
     */
    public void seekPodcast(int direction, boolean wasPlaying) {
        if (!seekBusy) {
            final long delay;
            // Wait for the progress loop to finish before switching episodes
            if (progressLock.tryLock()) {
                delay = 0L;
                progressLock.unlock();
            } else {
                // 1100 ms is longer than the progress loop's 1000 ms sleep, so a running loop sees
                // stopProgressLoop and ends before the episode changes.
                delay = 1100L;
            }
            try {
                seekBusy = true;
                skipTrack(direction, wasPlaying, delay);
            } finally {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        seekBusy = false;
                    }
                }, delay + 1500L);
            }
        }
    }

    /**
     * The loop sees the request after its current 1 s sleep.
     */
    public void stopProgressLoop() {
        progressStopRequested = true;
    }

    public void togglePlayPause() {
        playOrPause(false);
    }

    /**
     * Stops the player without releasing it, so it can be prepared again; the card shows the
     * stopped image.
     */
    public void stopVideoPlayer() {
        ExoPlayer player = exoPlayer;
        if (player != null) {
            player.stop();
            showVideoStopGraphic();
        }
    }

    /**
     * 90 and 270 degrees count as landscape. Turning the device while a video plays in the visible
     * pager, and not yet in fullscreen, enters fullscreen.
     */
    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation != 90 && orientation != 270) {
            Log.d(TAG, "onOrientationChange portrait " + orientation);
        } else {
            Log.d(TAG, "onOrientationChange landscape " + orientation);
            Log.d(TAG, "enterFullScreen 0 A " + tabId);
            if (isVideoPlaying() && radioInterface.getViewPager().getVisibility() == View.VISIBLE
                    && !radioInterface.getMediaHelper().isFullScreen()) {
                Log.d(TAG, "enterFullScreen 0 B " + tabId);
                launchFullScreen();
            }
        }
    }

    /**
     * Any state other than stopped or paused, or a pending play (audioPlaying), counts as active:
     * a podcast then pauses and keeps its position, and a live stream stops. Otherwise the media
     * session turns on, audioPlaying is set and the service starts playback, and raiseVolume lifts
     * a muted volume to 2. A stalled stream therefore stops on a tap.
     */
    public void playOrPause(Boolean raiseVolume) {
        int state = BASS.BASS_ChannelIsActive(streamHandle);
        if (state != BASS.BASS_ACTIVE_STOPPED && state != BASS.BASS_ACTIVE_PAUSED || audioPlaying) {
            if (MainActivity.mediaSession.isActive()) {
                MainActivity.mediaSession.setActive(false);
            }
            if (isPodcast()) {
                Log.d(TAG, "playMusic pauseMusic");
                pauseMusic();
            } else {
                Log.d(TAG, "playMusic stopMusic");
                stopMusic();
            }
        } else {
            if (!MainActivity.mediaSession.isActive()) {
                MainActivity.mediaSession.setActive(true);
            }
            audioPlaying = true;
            startPlaybackService();
            updateTabTitle();
            if (raiseVolume) {
                ensureMinimumVolume();
            }
        }
    }

    /**
     * With no view yet, the player is just attached to the new one. Otherwise the two views swap
     * visibility and switchTargetView moves the player; a null new view changes nothing.
     */
    public void switchView(PlayerView newView) {
        Log.d(TAG, "switchView ");
        PlayerView currentView = playerView;
        if (currentView == null) {
            Log.d(TAG, "switchView setPlayerView");
            setPlayerView(newView);
            return;
        }

        if (newView != null) {
            currentView.setVisibility(View.INVISIBLE);
            newView.setVisibility(View.VISIBLE);
            Log.d(TAG, "switchView " + playerView.getTag() + " -> " + newView.getTag());
            PlayerView.switchTargetView(exoPlayer, playerView, newView);
            playerView = newView;
        }
    }

    /**
     * Past the first 2 s of a playing or paused episode, it rewinds to 0; earlier, or when
     * stopped, it goes to the previous episode. At 45 s it restarts, and at 1.5 s it goes back.
     */
    public void restartOrPrevious() {
        if (BASS.BASS_ChannelIsActive(streamHandle) != BASS.BASS_ACTIVE_STOPPED) {
            int handle = streamHandle;
            if (!(BASS.BASS_ChannelBytes2Seconds(handle, BASS.BASS_ChannelGetPosition(handle, BASS.BASS_POS_BYTE)) < 2.0)) {
                podcastSeekBar.setProgress(0);
                BASS.BASS_ChannelSetPosition(streamHandle, 0L, BASS.BASS_POS_BYTE);
                return;
            }
        }
        skipPodcast(-1);
    }

    /**
     * Works like onClickMuteButton but only updates the video volume icon.
     */
    public void toggleMute() {
        if (MainActivity.currentVolume.intValue() != 0) {
            MainActivity.previousVolume = MainActivity.currentVolume;
            MainActivity.currentVolume = 0;
        } else {
            MainActivity.currentVolume = MainActivity.previousVolume;
        }
        MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.currentVolume, 0);
        updateVideoVolumeGraphic();
    }

    /**
     * Three cases. A playing video stops. A start still in progress (videoPlaying) shows stopped
     * and stops the player 1500 ms later, with one pending stop at a time. Otherwise the video tab
     * takes over and the video starts.
     */
    public void toggleVideoPlayPause() {
        ExoPlayer player = exoPlayer;
        if (player != null && player.isPlaying()) {
            stopVideoPlayer();
        } else if (videoPlaying) {
            showVideoStopGraphic();
            if (!videoStartPending) {
                videoStartPending = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            videoPlaying = false;
                            stopVideoPlayer();
                        } finally {
                            videoStartPending = false;
                        }
                    }
                }, 1500L);
            }
        } else {
            RadioTelveniaApplication.logFirebaseEvent("ONAIR_play_video_stream");
            Log.d(TAG, "initializePlayer onClickVideoPlayPauseButton startVideo 1");
            prepareVideoTab();
            Log.d(TAG, "updateRadioChannelAAA B 4");
            startVideo();
        }
    }

    public Boolean isVideoPlaying() {
        ExoPlayer player = exoPlayer;
        return player != null && player.isPlaying();
    }

    /**
     * Refreshes the range and value, then shows a hidden slider. One thread checks every 250 ms
     * and hides it 3 s after the last change. Each drag pushes that time back, so a touch at t and
     * a drag at t+2000 hide it near t+5000. A visible slider hides at once when hideIfVisible is
     * set.
     */
    public void showVolumeSlider(Boolean hideIfVisible) {
        volumeSeekBar.setMax(MainActivity.maxVolume);
        volumeSeekBar.setProgress(MainActivity.currentVolume.intValue());
        if (volumeSeekBar.getVisibility() == View.INVISIBLE) {
            volumeSeekBar.setVisibility(View.VISIBLE);
            if (MainActivity.isTelevision()) {
                volumeSeekBar.requestFocus();
            }
            lastVolumeTouch = SystemClock.uptimeMillis();
            if (volumeHideScheduled) {
                return;
            }
            volumeHideScheduled = true;
            new Thread() {
                @Override
                public void run() {
                    try {
                        while (SystemClock.uptimeMillis() < lastVolumeTouch + 3000L) {
                            Thread.sleep(250L);
                        }
                        PlayFragment.this.requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                volumeSeekBar.setVisibility(View.INVISIBLE);
                                if (MainActivity.isTelevision()) {
                                    volumeButton.requestFocus();
                                }
                            }
                        });
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.toString());
                    } finally {
                        volumeHideScheduled = false;
                    }
                }
            }.start();
        } else if (hideIfVisible) {
            volumeSeekBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Lists the same channels that decide isMultiChannel. Choosing one switches to the play tab
     * and to that station.
     */
    public void showChannelPicker(View anchor) {
        ArrayList<Station> stationList;
        if (MainActivity.hasVideoTab()) {
            if (tabId == MainActivity.videoTabId) {
                stationList = RadioTelveniaApplication.getRadioResult().getVideoChannels();
            } else {
                stationList = RadioTelveniaApplication.getRadioResult().getAudioChannels();
            }
        } else {
            stationList = RadioTelveniaApplication.getRadioResult().getAllChannels();
        }
        List<String> nameList = new ArrayList<>();
        for (Station station : stationList) {
            nameList.add(station.name);
        }
        String[] nameArray = nameList.toArray(new String[nameList.size()]);
        String title = RadioTelveniaApplication.getRadioResult().getChannelsTitle();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        AlertDialog.Builder titledBuilder = builder.setTitle(title);
        titledBuilder.setIcon(R.mipmap.ic_launcher);
        final ArrayList<Station> stations = stationList;
        titledBuilder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).setItems(nameArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                RadioTelveniaApplication.logFirebaseEvent("ONAIR_switch_channels");
                radioInterface.setSelectedTab(MainActivity.playTabId);
                switchStation(stations.get(which));
            }
        });
        AlertDialog dialog = builder.create();
        ListView listView = dialog.getListView();
        listView.setDivider(new ColorDrawable(MainActivity.tabTextColor));
        listView.setDividerHeight(2);
        dialog.show();
    }

    /**
     * Pauses rather than stops, so resumeStream later resumes the same stream at its position.
     */
    public void pauseMusic() {
        radioInterface.stopMeter();
        stopProgressLoop();
        BASS.BASS_ChannelPause(streamHandle);
        showStoppedState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustLogoSizeForOrientation();
    }

    /**
     * With a video tab, the title follows the current audio station. When the play tab starts
     * audio while video is active, the video tab's player stops and the flag is cleared.
     */
    public void updateTabTitle() {
        if (MainActivity.hasVideoTab()) {
            Station station = currentStation;
            if (station != null) {
                programTitle = station.name;
                mainTitleView.setText(programTitle);
                if (tabId == MainActivity.playTabId && !RadioTelveniaApplication.getRadioResult().getVideoChannels().isEmpty() && getVideoFlag()) {
                    Log.d(TAG, "checkAlphaGraphics 1 ");
                    PlayFragment fragment = (PlayFragment) radioInterface.getFragmentAt(MainActivity.videoTabId);
                    if (fragment != null) {
                        Log.d(TAG, "checkAlphaGraphics 2");
                        fragment.stopVideoPlayer();
                        setVideoFlag(false);
                        Log.d(TAG, "checkAlphaGraphics 3");
                    }
                }
            }
        }
    }

    /**
     * Runs on a new thread because creating a URL stream waits for the connection. A stopped
     * channel gets a new stream and a paused one resumes; a playing or stalled one is left alone.
     */
    public void resumeStream() {
        final String url = String.valueOf(streamUrl);
        if (url != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int state = BASS.BASS_ChannelIsActive(streamHandle);
                    PlaybackTask task = new PlaybackTask(url);
                    if (state == BASS.BASS_ACTIVE_STOPPED) {
                        Log.d(TAG, "playMusic play " + withoutHeaders(url));
                        task.play();
                    } else if (state == BASS.BASS_ACTIVE_PAUSED) {
                        Log.d(TAG, "playMusic resume " + withoutHeaders(url));
                        task.resume();
                    }
                }
            }).start();
        }
    }

    /**
     * Applies only to the video tab instance, when video channels exist and video mode is not yet
     * on. It selects the first channel if none is selected, shows its title, and stops the audio
     * tab's controls and video.
     */
    public void prepareVideoTab() {
        if (MainActivity.hasVideoTab() && tabId == MainActivity.videoTabId
                && !RadioTelveniaApplication.getRadioResult().getVideoChannels().isEmpty() && !getVideoFlag()) {
            Log.d(TAG, "checkAlphaGraphics 4");
            if (radioInterface.getFragmentAt(MainActivity.videoTabId) != null) {
                if (currentVideoStation == null) {
                    currentVideoStation = RadioTelveniaApplication.getRadioResult().getVideoChannels().get(0);
                }
                programTitle = currentVideoStation.name;
                Log.d(TAG, "checkAlphaVideoGraphics " + programTitle);
                mainTitleView.setText(programTitle);
                PlayFragment audioFragment = (PlayFragment) radioInterface.getFragmentAt(MainActivity.playTabId);
                if (audioFragment != null) {
                    Log.d(TAG, "checkAlphaGraphics 6");
                    audioFragment.showStoppedState();
                    audioFragment.stopVideoPlayer();
                }
                Log.d(TAG, "checkAlphaGraphics 7");
            }
        }
    }

    /**
     * Logs the play, then either resumes directly when PlayService already runs, or starts the
     * service on a worker thread (as a foreground service on Android 8 and later); the service's
     * onStartCommand then calls resumeStream. A start the system refuses throws
     * IllegalStateException, which is only logged.
     */
    public void startPlaybackService() {
        if (isPodcast()) {
            Bundle params = new Bundle();
            params.putString("title", RadioTelveniaApplication.playingPodcast.title);
            RadioTelveniaApplication.logFirebaseEventWithBundle("PODCAST_play", params);
        } else {
            Bundle params = new Bundle();
            params.putString("ViewTitle", programTitle);
            RadioTelveniaApplication.logFirebaseEventWithBundle("ONAIR_play_audio_stream", params);
            radioInterface.logFacebookEvent("ONAIR_play_audio_stream");
        }
        if (serviceStarted) {
            resumeStream();
        } else {
            new Thread(new Runnable() {
                public void run() {
                    if (getContext() != null) {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                getContext().startForegroundService(new Intent(getContext(), PlayService.class));
                            } else {
                                getContext().startService(new Intent(getContext(), PlayService.class));
                            }
                        } catch (IllegalStateException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                }
            }).start();
        }
    }

    public void refreshHeartButton() {
        if (currentSong != null && currentSong.isFavorite()) {
            heartButton.setImageResource(R.drawable.ic_ms_heart_filled);
        } else {
            heartButton.setImageResource(R.drawable.ic_ms_heart);
        }
        radioInterface.refreshMediaSession();
    }

    /**
     * The host must implement PlayerHost; any other context fails at once.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof PlayerHost)) {
            throw new RuntimeException(context.toString() + " must implement PlayerHost");
        }
        radioInterface = (PlayerHost) context;
    }

    /**
     * Reads the stream tags and looks the song up. Stations with a metadata provider are skipped,
     * since the monitoring loop handles them, and stations without metadata only get the text
     * check. Reads are limited to one per 500 ms. Tag kinds are tried in turn: metadata first,
     * then OGG comments, then a third kind in which the text after the first comma is the title.
     */
    void updateMetadataFromStream() {
        if (currentStation != null && !currentStation.metadataProviderUrl.equals("")) return;
        Log.d(TAG, "dometa 2");
        if (currentStation != null) scheduleSongRefresh();

        if (currentStation != null && !currentStation.hasMetadata) return;

        if (metaReadBusy) {
            return;
        }
        metaReadBusy = true;
        String meta = (String) BASS.BASS_ChannelGetTags(streamHandle, BASS.BASS_TAG_META);
        if (meta != null) {
            // Shoutcast metadata
            Log.d(TAG, "dometa 2a meta " + meta);
            // After the 13 characters of StreamTitle=' the text is split. With more than two "~"
            // parts, the first two are artist and title, so Foo~Bar~x gives Foo and Bar. Otherwise
            // it is read as Artist - Title, so StreamTitle='Foo - Bar'; gives Foo and Bar. A
            // missing dash or end marker throws, and the fallbacks programTitle and stationName
            // are used.
            int index = meta.indexOf("StreamTitle='");
            String artistName, songTitle;
            if (index >= 0) {
                String artistNameText, songTitleText;
                try {
                    index += 13;
                    String[] parts = meta.substring(index).split("~");
                    if (parts.length > 2) {
                        artistNameText = parts[0];
                        songTitleText = parts[1];
                        Log.d(TAG, "dometa 2b meta " + artistNameText + " " + songTitleText);
                    } else {
                        artistNameText = meta.substring(index, meta.indexOf("-", index)).trim();
                        songTitleText = meta.substring(meta.indexOf("-") + 1, meta.indexOf("';", index)).trim();
                        Log.d(TAG, "dometa 2c meta " + artistNameText + " " + songTitleText);
                    }
                } catch (StringIndexOutOfBoundsException e) {
                    artistNameText = programTitle;
                    songTitleText = stationName;
                    Log.e(TAG, e.toString());
                }
                // HTML entities are decoded, so &amp; becomes &. If both come out empty, the
                // fallbacks are used.
                artistName = StringEscapeUtils.unescapeHtml4(artistNameText);
                songTitle = StringEscapeUtils.unescapeHtml4(songTitleText);
                if (artistName.isEmpty() && songTitle.isEmpty()) {
                    artistName = programTitle;
                    songTitle = stationName;
                }
            } else {
                artistName = programTitle;
                songTitle = stationName;
            }
            fetchSongInfo(artistName, songTitle);
        } else {
            // OGG comments
            String[] metaInfo = (String[]) BASS.BASS_ChannelGetTags(streamHandle, BASS.BASS_TAG_OGG);
            if (metaInfo != null) {
                String songTitle = null;
                String artistName = null;
                // Tag names match without regard to case. The last artist= and title= entries win,
                // and missing ones fall back.
                for (String tag : metaInfo) {
                    if (tag.regionMatches(true, 0, "artist=", 0, 7)) {
                        artistName = tag.substring(7);
                    } else if (tag.regionMatches(true, 0, "title=", 0, 6)) {
                        songTitle = tag.substring(6);
                    }
                }
                String title = songTitle != null ? StringEscapeUtils.unescapeHtml4(songTitle) : stationName;
                fetchSongInfo(artistName != null ? StringEscapeUtils.unescapeHtml4(artistName) : programTitle, title);
            } else {
                // Text such as 12,Song gives Song; a comma at position 0, or no comma, gives no
                // lookup.
                String segmentInfo = (String) BASS.BASS_ChannelGetTags(streamHandle, 81920);
                if (segmentInfo != null) {
                    int comma = segmentInfo.indexOf(',');
                    if (comma > 0) {
                        fetchSongInfo(programTitle, StringEscapeUtils.unescapeHtml4(segmentInfo.substring(comma + 1)));
                    }
                }
            }
        }
        // Cleared after 500 ms on the calling thread's looper, which is the UI thread for both the
        // syncs and the poll.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                metaReadBusy = false;
            }
        }, 500L);
    }

    /**
     * Decides whether the logo must turn. A null cover while the plain logo is already shown, or a
     * non-rotating call with the same bitmap already shown, only redraws the text. A visible
     * playbar gets the new image at once. While the app is paused, the image is set without
     * animation; otherwise LogoRotationAnimation runs on the logo frame with a
     * LogoAnimationListener given this fragment, the bitmap and the flag.
     */
    void animateLogoRotation(Bitmap coverBitmap, Boolean rotateLogo) {
        RadioTelveniaApplication.getRadioResult().getTheme().logoAnimation.intValue();
        if (coverBitmap == null) {
            if (radioLogoView.getTag() != null && radioLogoView.getTag().equals("radioLogoTag")) {
                Log.d(TAG, "rotateLogo 3 don't turn");
                updateSongInfoViews();
                return;
            }
        } else if (!rotateLogo) {
            try {
                Log.d(TAG, "rotateLogo 4 don't turn");
                // Unless the view holds a GifDrawable, a bitmap that is already shown is not
                // animated again. Cast or null failures fall through to the animation.
                if (!(radioLogoView.getDrawable() instanceof GifDrawable)
                        && ((BitmapDrawable) radioLogoView.getDrawable()).getBitmap().equals(coverBitmap)) {
                    updateSongInfoViews();
                    return;
                }
            } catch (NullPointerException | ClassCastException e) {
                Log.e(TAG, e.toString());
            }
        }
        Log.d(TAG, "rotateLogo 5");
        if (((LinearLayout) getActivity().findViewById(R.id.play_bar_view)).getVisibility() == View.VISIBLE) {
            Log.d(TAG, "rotateLogo 5b");
            updateSongInfoViews();
            if (playbarLogo != null) {
                if (coverBitmap != null) {
                    playbarLogo.setImageBitmap(coverBitmap);
                } else {
                    playbarLogo.setImageBitmap(defaultLogoBitmap);
                }
            }
        }

        if (radioInterface.isAppPaused()) {
            Log.d(TAG, "rotateLogo appIsInPause 1");
            loadLogoImage(coverBitmap);
            updateSongInfoViews();
            return;
        }

        Animation logoAnimation = new LogoRotationAnimation();
        logoAnimation.setAnimationListener(new LogoAnimationListener(this, coverBitmap, rotateLogo, logoAnimation));
        logoFrameLayout.startAnimation(logoAnimation);
    }

    /**
     * Shows the muted icon at 0 or below and the loud icon otherwise.
     */
    public void updateVideoVolumeGraphic() {
        Log.d(TAG, "refreshVideoVolumeGraphic " + MainActivity.currentVolume);
        ((AppCompatImageButton) rootView.findViewById(R.id.play_video_volume_button))
                .setImageResource(MainActivity.currentVolume.intValue() <= 0 ? R.drawable.ic_volume_0_24dp : R.drawable.ic_volume_3_24dp);
    }

    /**
     * Without arguments, the instance serves the play tab.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabId = getArguments() != null ? getArguments().getInt("param1") : MainActivity.playTabId;
    }

    /**
     * Acts only when not yet in fullscreen and fullscreen is allowed. Phones lock to sensor
     * landscape. The fullscreen layout replaces the container and the window goes fullscreen. The
     * inline player view is kept in MainActivity.playerView, so exitFullScreen can move the player
     * back.
     */
    public void enterFullScreen() {
        Log.d(TAG, "enterFullScreen 1 " + tabId);
        if (!radioInterface.getMediaHelper().isFullScreen() && radioInterface.getMediaHelper().isFullscreenAllowed()) {
            Log.d(TAG, "enterFullScreen 2 " + tabId);
            if (!MainActivity.isTelevision()) {
                radioInterface.getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            radioInterface.getMainActivity().findViewById(R.id.fullscreen_layout).setVisibility(View.VISIBLE);
            radioInterface.getMainActivity().findViewById(R.id.container).setVisibility(View.GONE);
            radioInterface.getMainActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            MainActivity.playerView = playerView;
            switchView((PlayerView) radioInterface.getMainActivity().findViewById(R.id.player_view_fullscreen));
        }
    }

    /**
     * A volume of 0 becomes 2; other values stay as they are.
     */
    public void ensureMinimumVolume() {
        if (MainActivity.currentVolume.intValue() == 0) {
            MainActivity.currentVolume = 2;
            MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.currentVolume, 0);
            ((MainActivity) getActivity()).updateVolumeIcons();
        }
    }

    /**
     * Only the instance that owns video acts: the video tab, or the play tab when there is no
     * video tab. It undoes enterFullScreen step by step, returning phones to portrait.
     */
    public void exitFullScreen() {
        Log.d(TAG, "enterFullScreen exitFullScreen 3 " + tabId);
        if (radioInterface.getMediaHelper().isFullScreen()
                && (MainActivity.hasVideoTab() && tabId == MainActivity.videoTabId
                || !MainActivity.hasVideoTab() && tabId == MainActivity.playTabId)) {
            Log.d(TAG, "enterFullScreen exitFullScreen 4 " + tabId);
            if (!MainActivity.isTelevision()) {
                radioInterface.getMainActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            radioInterface.getMainActivity().findViewById(R.id.fullscreen_layout).setVisibility(View.GONE);
            radioInterface.getMainActivity().findViewById(R.id.container).setVisibility(View.VISIBLE);
            radioInterface.getMainActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            switchView(MainActivity.playerView);
        }
    }

    /**
     * Runs only while no cover is set. The default logo is both the placeholder and the error
     * image, and the result goes to coverLoadListener like any other cover.
     */
    public void loadPlaceholderCover() {
        if (coverBitmap == null) {
            try {
                RequestCreator requestBuilder = Picasso.with(getContext()).load("http://");
                requestBuilder.placeholder(defaultLogoDrawable);
                requestBuilder.error(defaultLogoDrawable);
                requestBuilder.transform(ImageUtils.getImageTransformation());
                requestBuilder.into(coverLoadListener);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    public void resizeLogoDefault() {
        resizeLogoForBanner(null);
    }

    /**
     * Runs on resumeStream's worker thread. play builds a new stream and resume continues a paused
     * one, and both end with the same setup.
     */
    public class PlaybackTask {
        String url;

        PlaybackTask(String url) {
            this.url = url;
        }

        /**
         * Claims a new request id, frees the old stream, shows buffering, then opens the url with
         * any headers. Only the newest request keeps its handle: if two quick taps give ids 5 and
         * 6 and request 5 connects last, it sees 6, frees its handle and returns. On failure it
         * shows an error chosen by network, podcast or live, and stops on the UI thread. On
         * success it sets the syncs, plays, and starts polling, audio focus, the meter, the loops
         * and the foreground notification.
         */
        public void play() {
            int requestId;
            synchronized (streamLock) {
                requestId = streamRequestId + 1;
                streamRequestId = requestId;
            }
            BASS.BASS_StreamFree(streamHandle);
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBufferingState(false);
                }
            });
            Log.d(TAG, "OpenUrl step12 play " + withoutHeaders(url));
            // Live streams add BASS_STREAM_BLOCK, which downloads in small blocks without keeping
            // the whole file, so they cannot seek; podcasts keep the download and can seek.
            // AUTOFREE lets BASS free the stream when it stops or ends.
            int flags = isPodcast().booleanValue() ? BASS.BASS_STREAM_STATUS | BASS.BASS_STREAM_AUTOFREE
                    : BASS.BASS_STREAM_STATUS | BASS.BASS_STREAM_BLOCK | BASS.BASS_STREAM_AUTOFREE;
            int handle = BASS.BASS_StreamCreateURL(url, 0, flags, downloadProc, requestId);
            Log.e(TAG, "BASS Error: " + BASS.BASS_ErrorGetCode());
            synchronized (streamLock) {
                // A newer request was started meanwhile
                if (requestId != streamRequestId) {
                    if (handle != 0) {
                        BASS.BASS_StreamFree(handle);
                    }
                    return;
                }
                streamHandle = handle;
            }
            BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
            BASS.BASS_ChannelGetInfo(streamHandle, info);
            if (streamHandle == 0) {
                String errorMessage = getString(R.string.cant_play_error_msg) + "\n\n";
                if (!ImageUtils.isNetworkAvailable(getContext())) {
                    errorMessage = errorMessage + getString(R.string.splash_dialog_check_connection_msg);
                } else if (isPodcast()) {
                    errorMessage = errorMessage + getString(R.string.podcast_not_available_msg);
                } else {
                    errorMessage = errorMessage + getString(R.string.radio_offline_msg);
                }
                reportBassError(errorMessage);
                RadioTelveniaApplication.logFirebaseEvent("PLAYER_play_failed");
                // Stopped on the UI thread, after the buffering state posted above: else that
                // state could come last and leave audioPlaying set, and the next tap would stop.
                requireActivity().runOnUiThread(() -> stopMusic());
            } else {
                setSyncs();
                BASS.BASS_ChannelPlay(streamHandle, false);
                // Polling starts 100 ms later and tracks buffering until the channel plays, stops
                // or stalls past the limit. It is posted once the channel plays: a poll before
                // that would find it stopped and show it so.
                pollHandler.postDelayed(pollRunnable, 100L);
                logoRotating = false;
                // A new stream always looks its song up once, even if it matches currentSong.
                forceSongRefresh = true;
                requestAudioFocusForStream();
                radioInterface.startMeter();
                startProgressLoop();
                startMetadataProviderMonitoring();
                startRotationLoop();
                LocalBroadcastManager.getInstance(getContext())
                        .sendBroadcast(new Intent("com.telvenia.teleromauno.playservice")
                                .setAction("com.telvenia.teleromauno.startforeground"));
            }
        }

        /**
         * Sets the stream's syncs and records that streamHandle has them. All three metadata events
         * go to metaSync, so every kind of tag change takes the same refresh path.
         */
        private void setSyncs() {
            syncedHandle = streamHandle;
            BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_META, 0L, metaSync, 0);
            BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_OGG_CHANGE, 0L, metaSync, 0);
            BASS.BASS_ChannelSetSync(streamHandle, 66304, 0L, metaSync, 0);
            BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_STALL, 0L, stallSync, 0);
            BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_END, 0L, endSync, 0);
            BASS.BASS_ChannelSetSync(streamHandle, BASS.BASS_SYNC_DOWNLOAD, 0L, downloadSync, 0);
        }

        /**
         * Continues the paused stream: no new stream is created and no request id is used.
         */
        public void resume() {
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBufferingState(false);
                }
            });
            Log.d(TAG, "OpenUrl step12 resume " + withoutHeaders(url));
            BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
            BASS.BASS_ChannelGetInfo(streamHandle, info);
            if (streamHandle == 0) {
                String errorMessage = getString(R.string.cant_play_error_msg) + "\n\n";
                if (!ImageUtils.isNetworkAvailable(getContext())) {
                    errorMessage = errorMessage + getString(R.string.splash_dialog_check_connection_msg);
                } else if (isPodcast()) {
                    errorMessage = errorMessage + getString(R.string.podcast_not_available_msg);
                } else {
                    errorMessage = errorMessage + getString(R.string.radio_offline_msg);
                }
                reportBassError(errorMessage);
                stopMusic();
            } else {
                // A paused channel keeps its syncs: they are set again only when they are another
                // fragment's, else each resume would add one more set.
                if (syncedHandle != streamHandle) {
                    setSyncs();
                }
                BASS.BASS_ChannelPlay(streamHandle, false);
                pollHandler.postDelayed(pollRunnable, 100L);
                logoRotating = false;
                requestAudioFocusForStream();
                radioInterface.startMeter();
                startProgressLoop();
                startMetadataProviderMonitoring();
                startRotationLoop();
                LocalBroadcastManager.getInstance(getContext())
                        .sendBroadcast(new Intent("com.telvenia.teleromauno.playservice")
                                .setAction("com.telvenia.teleromauno.startforeground"));
            }
        }
    }

    /**
     * A started service that keeps playback in the foreground. onStartCommand finds the play tab
     * fragment, marks the service started and resumes the stream. On Android 8 and later it goes
     * foreground at once, as a service started with startForegroundService must. Its receiver then
     * follows the start and stop broadcasts sent by PlaybackTask and stopMusicAndService.
     */
    public static class PlayService extends Service {
        PlayFragment fragment;
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            // A stop request leaves the foreground, keeping the notification on Android 7 and
            // later (DETACH) and removing it on earlier versions. On Android 8 and later the
            // service stops itself only if it was in the foreground; earlier versions always stop.
            // A start request goes foreground with the host's notification. Other actions are
            // ignored.
            @Override
            public void onReceive(Context context, Intent intent) {
                Boolean active;
                if (intent.getAction().equals("com.telvenia.teleromauno.stopforeground")) {
                    Log.d(TAG, "stopMusicService 1");
                    int sdkInt = Build.VERSION.SDK_INT;
                    if (sdkInt >= Build.VERSION_CODES.N) {
                        PlayService.this.stopForeground(Service.STOP_FOREGROUND_DETACH);
                    } else {
                        PlayService.this.stopForeground(true);
                    }
                    if (!foregroundActive && sdkInt >= Build.VERSION_CODES.O) {
                        Log.d(TAG, "stopMusicService 2b");
                    } else {
                        Log.d(TAG, "stopMusicService 2a");
                        PlayService.this.stopSelf();
                    }
                    active = false;
                } else {
                    if (!intent.getAction().equals("com.telvenia.teleromauno.startforeground")) {
                        return;
                    }
                    // This uses notification id "569", the same id cancelPlaybackNotification cancels.
                    // Changing one requires changing the other.
                    PlayService.this.startForeground(Integer.valueOf("569").intValue(), PlayService.this.fragment.radioInterface.buildNotification());
                    active = true;
                }
                foregroundActive = active;
            }
        };

        /**
         * Not bindable; the service is only started.
         */
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onDestroy() {
            // An ended service takes no more foreground requests.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            super.onDestroy();
        }

        /**
         * START_STICKY asks the system to restart the service after it is killed. A missing
         * activity or fragment throws NullPointerException, which clears serviceStarted so the
         * next play tries again.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            try {
                fragment = (PlayFragment) MainActivity.getInstance().getFragmentAt(MainActivity.playTabId);
                serviceStarted = true;
                fragment.resumeStream();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    foregroundActive = true;
                    startForeground(Integer.valueOf("569").intValue(), fragment.radioInterface.buildNotification());
                }
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.telvenia.teleromauno.startforeground");
                filter.addAction("com.telvenia.teleromauno.stopforeground");
                // A started service is started again on later plays: the receiver is registered once.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
                LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
            } catch (NullPointerException e) {
                Log.e(TAG, "PlayService onStartCommand " + e.toString());
                serviceStarted = false;
            }
            return START_STICKY;
        }
    }
}
