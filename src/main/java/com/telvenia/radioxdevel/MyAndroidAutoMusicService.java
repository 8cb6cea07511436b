/*
 * Runs the in-car media browser: it publishes a browse tree of radio stations and cached podcast
 * series, categories and episodes, and turns car transport commands into calls on the shared
 * PlayFragment. Media ids carry the tree path, joined with "~", so onLoadChildren and
 * onPlayFromMediaId can decode them without extra lookup state. The podcast tree lives in a static
 * TreeMap that a Volley request fills in the background, and the podcasts node is refreshed once
 * the reply arrives. The media session is created lazily, either in onCreate or on the first
 * in-process broadcast, and later broadcasts push cover metadata and playback state into it from
 * PlayFragment statics and the BASS stream state.
 */
package com.telvenia.radioxdevel;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.utils.MediaConstants;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.un4seen.bass.BASS;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.fragments.PodcastDetailsFragment;
import com.telvenia.radioxdevel.models.Podcast;
import com.telvenia.radioxdevel.models.Station;
import com.telvenia.teleromauno.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Media browser service that implements Android Auto.
 */
public class MyAndroidAutoMusicService extends MediaBrowserServiceCompat {

    public static final String logTag = MyAndroidAutoMusicService.class.getSimpleName();

    public static String lastSentTitle = "";

    public static String lastSentSubtitle = "";
    public static String lastSentAlbum = "";
    public static int lastSentState = -1;

    /**
     * The podcast cache
     * <p>
     * TreeMap<series, TreeMap<category, ArrayList<Podcast>>>
     */
    private static TreeMap<String, TreeMap<String, ArrayList<Podcast>>> podcastCategories = new TreeMap<>();

    /**
     * Holds the full id of the podcast last requested from the car, or null after a station is
     * requested; it starts as "" rather than null, so the non-null checks in the metadata and
     * state builders pass before any selection, and buildPodcastItem compares against it to mark
     * the current episode.
     */
    public static String currentPodcastMediaId = "";

    /**
     * the Android Auto Media Session
     */
    private MediaSessionCompat mediaSession;

    /**
     * The receiver registered in onCreate, unregistered in onDestroy
     */
    private BroadcastReceiver aaReceiver;

    /**
     * Uptime in milliseconds of the last podcast fetch attempt, null until the first one;
     * SystemClock.uptimeMillis does not advance in deep sleep, so the one-hour reuse window counts
     * only awake time.
     */
    private static Long lastCategoriesFetchTime;

    /**
     * Send Android auto Intent Notification on change
     *
     * @param intentAction action
     */
    private void notifyAndroidAutoChange(String intentAction) {

        // Creates the session if needed and reactivates it, because handlePause deactivates it;
        // any action other than the two known ones, such as the filter's own name, only
        // reactivates the session.
        Log.d(logTag, "androidAutoNotifyChange 1");

        if (null == mediaSession) {
            Log.d(logTag, "androidAutoNotifyChange 2");
            initMediaSession();
        }

        if (null != mediaSession) {
            if (!mediaSession.isActive()) {
                Log.d(logTag, "androidAutoNotifyChange 3");
                mediaSession.setActive(true);
            }

            // Falls back to the program title as artist and the station name as title when no song
            // is known, so a plain live stream still shows something.
            if (intentAction.equals("AndroidAutoIntentActionUpdateCover")) {
                String artist;
                if (PlayFragment.currentSong != null) {
                    artist = PlayFragment.currentSong.artist;
                } else {
                    artist = PlayFragment.programTitle;
                }
                String title;
                if (PlayFragment.currentSong != null) {
                    title = PlayFragment.currentSong.title;
                } else {
                    title = PlayFragment.stationName;
                }
                String album = "";
                try {
                    // A null programTitle or a missing radio result throws here, and the catch
                    // leaves album as "".
                    if (!PlayFragment.programTitle.equals("")) {
                        album = PlayFragment.programTitle;
                    } else {
                        album = RadioTelveniaApplication.getRadioResult().getRadioName();
                    }
                } catch (NullPointerException e) {
                    Log.e(logTag, e.toString());
                }
                // durationState 0 makes podcast metadata include the duration.
                updateMediaSessionMetadata(title, artist, album, 0L, -1L, 0L);
            } else if (intentAction.equals("AndroidAutoIntentActionUpdateState")) {
                // For a station getPositionMs gives -1, which equals
                // PlaybackState.PLAYBACK_POSITION_UNKNOWN.
                this.updatePlaybackState(getPositionMs());
            }
        }
    }

    /**
     * isActivityAvailable (used to check if running in a non android auto mode)
     *
     * @return Boolean
     */
    private Boolean isActivityAvailable() {
        // MainActivity.getInstance() is null when only the car UI started the process, and
        // onCreate then launches NotificationPlayerActivity.
        return MainActivity.getInstance() != null;
    }

    /**
     * buildBrowsableItem
     *
     * @param id          Id
     * @param title       Title
     * @param albumArtUri Album Art Uri
     * @return MediaItem
     */
    private MediaBrowserCompat.MediaItem buildBrowsableItem(String id, String title, Uri albumArtUri) {
        // The browsable hint is always list style, while the playable hint sets how the folder's
        // children are drawn, so only the children of the channels folder can appear as a grid.
        MediaDescriptionCompat.Builder description = new MediaDescriptionCompat.Builder();

        description.setMediaId(id);
        description.setTitle(title);
        description.setIconUri(albumArtUri);
        Bundle extras = new Bundle();
        extras.putInt(
                "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT",
                MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM);

        // grid style for a short channel list, list style otherwise
        if (id.equals("radioxdevel_channels_id") &&
                RadioTelveniaApplication.getRadioResult().getAllChannels().size() <= 3) {
            // Example: with 3 stations the channels folder shows a grid, with 4 it shows a list;
            // getRadioResult is only consulted when the id matches, because && short-circuits.
            extras.putInt(
                    "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT",
                    MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM);
        } else {
            extras.putInt(
                    "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT",
                    MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM);
        }
        description.setExtras(extras);
        return new MediaBrowserCompat.MediaItem(description.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    /**
     * buildPodcastItem
     *
     * @param mediaId     MediaId
     * @param title       title
     * @param subTitle    subtitle
     * @param albumArtUri Album Art Uri
     * @return MediaItem
     */
    private MediaBrowserCompat.MediaItem buildPodcastItem(String mediaId, String title, String subTitle, Uri albumArtUri) {
        // The subtitle fills both the subtitle and the description line shown by the car.
        MediaDescriptionCompat.Builder description = new MediaDescriptionCompat.Builder();
        description.setMediaId(mediaId);
        description.setTitle(title);
        description.setSubtitle(subTitle);
        description.setDescription(subTitle);
        description.setIconUri(albumArtUri);

        Bundle extras = new Bundle();
        extras.putInt(
                "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT",
                MediaConstants.DESCRIPTION_EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM);

        // Only the item whose id equals currentPodcastMediaId gets the extras bundle, so the grid
        // hint and the partially-played status both appear on that one item alone.
        if (mediaId.equals(MyAndroidAutoMusicService.currentPodcastMediaId)) {
            extras.putLong("android.media.IS_EXPLICIT", 0L);
            extras.putInt("android.media.extra.PLAYBACK_STATUS", MediaConstants.DESCRIPTION_EXTRAS_VALUE_COMPLETION_STATUS_PARTIALLY_PLAYED);
            description.setExtras(extras);
        }

        return new MediaBrowserCompat.MediaItem(description.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * Keeps only the entries that are not videos
     *
     * @param podcasts Podcast list
     * @return filtered Podcast list
     */
    private ArrayList<Podcast> filterVideoEntries(ArrayList<Podcast> podcasts) {
        // Matches "video" anywhere in the media type, so "video/mp4" is dropped and "audio/mpeg"
        // kept, and the original order is kept. Episode indexes in media ids are looked up in this
        // filtered list, so browsing and playback must filter the same way. A null list or a null
        // mediaType throws NullPointerException to the caller's catch.
        ArrayList<Podcast> audioPodcasts = new ArrayList<>();
        for (Podcast podcast : podcasts) {
            if (!podcast.mediaType.contains("video")) {
                audioPodcasts.add(podcast);
            }
        }
        return audioPodcasts;
    }

    /**
     * Each station's media id is its position in getAllChannels(), which onPlayFromMediaId parses
     * back to pick the station, so the list order must not change between browsing and playing. If
     * the radio result is missing, the NullPointerException is logged and the items built so far,
     * possibly none, are returned.
     */
    public static List<MediaBrowserCompat.MediaItem> getChannelItems() {
        List<MediaBrowserCompat.MediaItem> channelItems = new ArrayList<>();

        try {
            ArrayList<Station> stationsList = RadioTelveniaApplication.getRadioResult().getAllChannels();

            for (int index = 0; index < stationsList.size(); index++) {
                MediaMetadataCompat.Builder stationMetadataBuilder = new MediaMetadataCompat.Builder();
                // Example: the third station gets media id "2".
                stationMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(index));
                stationMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "");
                stationMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, stationsList.get(index).name);
                stationMetadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, stationsList.get(index).getIcon());

                // The metadata is built only to turn it into a description carrying the id, the
                // title and the icon bitmap.
                channelItems.add(new MediaBrowserCompat.MediaItem(stationMetadataBuilder.build().getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
            }
        } catch (NullPointerException e) {
            Log.e(logTag, e.toString());
        }
        return channelItems;
    }

    /**
     * initMediaSession for GoogleAutoMotive car session
     */
    private void initMediaSession() {

        // Safe to call repeatedly: the null guard means setSessionToken, which
        // MediaBrowserServiceCompat allows only once, runs a single time per service instance.
        Log.d(logTag, "initAndroidAutoMediaSession 1");
        if (mediaSession == null) {
            Log.d(logTag, "initAndroidAutoMediaSession 2");

            // Start a new MediaSession
            mediaSession = new MediaSessionCompat(this, getPackageName() + ".aaservice");

            setSessionToken(mediaSession.getSessionToken());
            // Initialize callback to the incoming MediaSession commands
            mediaSession.setCallback((new MediaSessionCallback()));

            // Asks for media-button and transport-control delivery to MediaSessionCallback.
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

            // Add session to "active" in system
            mediaSession.setActive(true);
        }
    }

    /**
     * playPodcast starts the given podcast in the play fragment
     *
     * @param podcastRadio Podcast
     */
    private void playPodcast(Podcast podcastRadio) {

        // Stops the current audio, then flags the fragment to start playing on its next resume.
        // The podcast itself is handed over through RadioTelveniaApplication.playingPodcast, and
        // the play tab is then selected and the pages reloaded. getInstance() must be non-null;
        // the caller's catch handles the case when it is not.
        PlayFragment playFragment = (PlayFragment) MainActivity.getInstance().getFragmentAt(MainActivity.playTabId);
        playFragment.stopMusic();
        playFragment.autoPlayOnResume = true;
        long delay = 0;

        // Probes progressLock without waiting: if it is free it is released at once and the switch
        // runs with no delay, and if another thread holds it the switch waits 1100 ms.
        if (playFragment.progressLock.tryLock()) {
            playFragment.progressLock.unlock();
        } else {
            delay = 1100;
        }

        final long runDelay = delay;

        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one.
        new Handler().postDelayed(() -> {
            RadioTelveniaApplication.playingPodcast = podcastRadio;
            playFragment.radioInterface.setSelectedTab(MainActivity.playTabId);
            playFragment.radioInterface.reloadPages();
        }, runDelay);
    }

    /**
     * registerAndroidAutoReceiver
     */
    private void registerAndroidAutoReceiver() {
        Log.d(logTag, "registerAAReceiver");
        // Every action is forwarded, so the filter below alone decides which broadcasts reach
        // notifyAndroidAutoChange.
        aaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    notifyAndroidAutoChange(action);
                }
            }
        };

        // The filter's name is also registered as an action; it reaches notifyAndroidAutoChange
        // but matches neither branch there.
        IntentFilter intentFilter = new IntentFilter("AndroidAutoNotifyIntentFilter");
        intentFilter.addAction("AndroidAutoIntentActionUpdateCover");
        intentFilter.addAction("AndroidAutoIntentActionUpdateState");
        // LocalBroadcastManager delivers only broadcasts sent inside this process, through its own
        // sendBroadcast.
        LocalBroadcastManager.getInstance(this).registerReceiver(aaReceiver, intentFilter);
    }

    /**
     * updateMediaSessionMetadata
     *
     * @param title    Title
     * @param subtitle Artist / Program Name
     * @param album    Album
     * @param durationState when 0, the duration is added for podcasts
     * @param duration Media Duration
     * @param position Media Position
     */
    private void updateMediaSessionMetadata(String title, String subtitle, String album, long durationState, long duration, long position) {

        Log.d(logTag, "updateAAmediaSessionMetadata");

        // Built with the framework MediaMetadata and converted to the compat type for the compat
        // session.
        MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, subtitle)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, album);

        // The current cover is used as both the art and the display icon whenever it exists.
        if (null != PlayFragment.coverBitmap) {
            metadata.putBitmap(MediaMetadata.METADATA_KEY_ART, PlayFragment.coverBitmap) //cover
                    .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, PlayFragment.coverBitmap);
        }

        // For album art the default logo wins over the cover, and neither is set when both bitmaps
        // are null.
        if (null != PlayFragment.defaultLogoBitmap) {//preferred
            metadata.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, PlayFragment.defaultLogoBitmap);
        } else if (null != PlayFragment.coverBitmap) {//when no album art exists
            metadata.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, PlayFragment.coverBitmap);
        }

        // Duration and media id are added only in podcast mode; after a station is picked
        // currentPodcastMediaId is null, so no media id is sent.
        if (PlayFragment.isPodcast()) {
            if (durationState == 0) {
                metadata.putLong(MediaMetadata.METADATA_KEY_DURATION, getDurationMs());
            }
            Log.d(logTag, "mCurrentPodcastMediaId 1 " + currentPodcastMediaId);
            if (null != currentPodcastMediaId) {
                metadata.putString(MediaMetadata.METADATA_KEY_MEDIA_ID, currentPodcastMediaId);
            }
        }

        // mediaSession must already exist; notifyAndroidAutoChange creates it before calling here.
        mediaSession.setMetadata(MediaMetadataCompat.fromMediaMetadata(metadata.build()));
    }

    /**
     * updatePlaybackState
     *
     * @param position current playback position
     */
    private void updatePlaybackState(long position) {

        Log.d(logTag, "updateAAmediaSessionPlaybackState 1");

        // Maps the BASS channel state to just two session states: stopped or paused becomes
        // PAUSED, and any other value, including stalled, becomes PLAYING.
        final PlaybackState.Builder stateBuilder = new PlaybackState.Builder();

        final int activeState = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
        int playbackState;

        if (activeState == BASS.BASS_ACTIVE_STOPPED ||
                activeState == BASS.BASS_ACTIVE_PAUSED) {//stopped or paused
            playbackState = PlaybackState.STATE_PAUSED;
        } else {//BASS_ACTIVE_PLAYING || other state
            playbackState = PlaybackState.STATE_PLAYING;
        }
        long actions;

        // Example: with one station and no podcast only play and pause are advertised, so the car
        // hides the skip buttons; a podcast, or two or more stations, also enables next and
        // previous.
        if (PlayFragment.isPodcast() || RadioTelveniaApplication.getRadioResult().getAllChannels().size() > 1) {
            actions = PlaybackState.ACTION_PLAY
                    | PlaybackState.ACTION_PAUSE
                    | PlaybackState.ACTION_SKIP_TO_NEXT
                    | PlaybackState.ACTION_SKIP_TO_PREVIOUS;
        } else {
            //only play + pause allowed
            actions = PlaybackState.ACTION_PLAY
                    | PlaybackState.ACTION_PAUSE;
        }

        stateBuilder.setActions(actions);
        if (PlaybackState.STATE_PAUSED == playbackState) {
            // A speed of 0 when paused and 1 when playing lets the client move the shown position
            // forward on its own between updates.
            stateBuilder.setState(PlaybackState.STATE_PAUSED, position, 0);
            Log.d(logTag, "updateAAmediaSessionPlaybackState 2a STATE_PAUSED");
        } else {
            stateBuilder.setState(PlaybackState.STATE_PLAYING, position, 1);
            Log.d(logTag, "updateAAmediaSessionPlaybackState 2b STATE_PLAYING");
        }
        // PlaybackState.Builder.setExtras exists only from API 22, hence the version check; the
        // media id lets the client match the playing item to its browse entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (null != currentPodcastMediaId) {
                Bundle extras = new Bundle();
                Log.d(logTag, "mCurrentPodcastMediaId 2 " + currentPodcastMediaId);
                extras.putString("androidx.media.PlaybackStateCompat.Extras.KEY_MEDIA_ID", currentPodcastMediaId);
                stateBuilder.setExtras(extras);
            }
        }
        mediaSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.build()));
    }

    /**
     * loadPodcastCategories load all podcasts from server
     */
    private void loadPodcastCategories(Boolean bForce) {

        // A good reply replaces the whole cache and tells browsers to reload the podcasts node; a
        // parse failure keeps the old cache.
        final Response.Listener<JSONObject> p_listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    podcastCategories = Podcast.parseSeries(response);
                    notifyChildrenChanged("radioxdevel_podcasts_id");
                } catch (JSONException | IllegalStateException e) {
                    Log.e(logTag, e.toString());
                }
            }
        };

        // Failures are only logged, so the existing cache stays in use.
        final Response.ErrorListener p_errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    Log.d(logTag, getString(R.string.connection_error_msg) + error.toString());
                } catch (NullPointerException | IllegalStateException e) {
                    Log.e(logTag, e.toString());
                }
            }
        };

        // Example: after a fetch at uptime 1,000,000 ms, calls without force reuse the cache up to
        // 4,600,000 ms. An empty cache or bForce always fetches.
        long currentTime = SystemClock.uptimeMillis();

        if (!podcastCategories.isEmpty() && !bForce) {
            // cached categories are reused until an hour has passed
            if (null != lastCategoriesFetchTime &&
                    currentTime <= (lastCategoriesFetchTime + 60 * 60 * 1000)) {
                return;
            }
        }
        // The time is stored before the request is sent, so a failed request with a filled cache
        // also blocks retries for the hour.
        lastCategoriesFetchTime = currentTime;
        // Without a podcast station or URL no request is sent, and the cache stays as it is.
        Station radioObj = RadioTelveniaApplication.getRadioResult().getPodcastStation();
        if (null != radioObj) {
            if (null != radioObj.url) {
                Log.d(logTag, "volleyGetMainPodcastCategories GetUrl " + radioObj.url);

                RadioTelveniaApplication.addJsonRequest(radioObj.url,
                        p_listener,
                        p_errorListener);
            }
        }
    }


    /**
     * Cached result of isCarAppMode
     */
    private static Boolean carModeCache = null;

    /**
     * isCarAppMode
     *
     * @param context Context
     * @return Boolean
     */
    private static boolean isCarAppMode(Context context) {
        // Worked out once per process from the R.string.android_auto_meta resource, and always
        // false on a television.
        if (carModeCache == null) {
            carModeCache = context.getString(R.string.android_auto_meta).equalsIgnoreCase("com.google.android.gms.car.application")
                    && !MainActivity.isTelevision();
        }
        return carModeCache;
    }

    /**
     * isRunningInCarMode Detect car mode (needed for Android Auto controls)
     *
     * @param context Context
     * @return Boolean
     */
    public static boolean isRunningInCarMode(Context context) {
        // Needs both the car-app resource and a UI mode of UI_MODE_TYPE_CAR. A
        // NullPointerException, for example from a missing UiModeManager, gives false.
        try {
            if (isCarAppMode(context)) {
                UiModeManager uiModeManager = (UiModeManager) context.getSystemService(UI_MODE_SERVICE);
                if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR) {
                    Log.d(logTag, "Running in Car mode");
                    return true;
                }
            }
            Log.d(logTag, "NOT Running on a Car mode");
            return false;
        } catch (NullPointerException e) {
            Log.e(logTag, e.toString());
        }
        return false;
    }

    /**
     * MediaSession Callback
     */
    private final class MediaSessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPause() {
            handlePause();
        }

        @Override
        public void onPlay() {
            handlePlay();
        }

        @Override
        public void onStop() {
            // Stop only logs and never changes playback.
            Log.d(logTag, "onStop");
        }

        @Override
        public void onSkipToPrevious() {

            try {
            // Runs on the session's callback thread but posts the fragment call to the main
            // looper. A request that arrives while seekBusy or channelSwitchBusy is set is
            // dropped, not queued. In podcast mode previous becomes restartOrPrevious, and for
            // stations it steps one channel back; a null MainActivity instance lands in the catch.
            PlayFragment playFragment = (PlayFragment) MainActivity.getInstance().getFragmentAt(MainActivity.playTabId);
            if (null != playFragment) {
                if (PlayFragment.isPodcast()) {
                    if (!playFragment.seekBusy) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                playFragment.restartOrPrevious();
                            }
                        });
                    }
                } else {//station mode
                    if (!playFragment.channelSwitchBusy) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                playFragment.skipRadioChannel(-1);
                            }
                        });
                    }

                }
            }
            } catch (NullPointerException e) {
                Log.e(logTag, e.toString());
            }
        }

        @Override
        public void onSkipToNext() {
            try {
                // Mirrors onSkipToPrevious: podcasts advance with skipPodcast(1) and stations with
                // skipRadioChannel(1), under the same busy checks.
                PlayFragment playFragment = (PlayFragment) MainActivity.getInstance().getFragmentAt(MainActivity.playTabId);
                if (null != playFragment) {
                    if (PlayFragment.isPodcast()) {
                        if (!playFragment.seekBusy) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    playFragment.skipPodcast(1);
                                }
                            });
                        }
                    } else {//station mode
                        if (!playFragment.channelSwitchBusy) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    playFragment.skipRadioChannel(1);
                                }
                            });
                        }
                    }
                }
            } catch (NullPointerException e) {
                Log.e(logTag, e.toString());
            }
        }

        /**
         * Seek requests are ignored, and updatePlaybackState never advertises a seek action.
         */
        @Override
        public void onSeekTo(long position) {
        }

        @Override
        public void onSkipToQueueItem(long position) {

        }

        /**
         * onPlayFromMediaId start playing
         * mediaId = station index (stations); mediaId = podcast_id~series~category~index (podcasts)
         *
         * @param mediaId media
         * @param extras  Bundle
         */
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // Example: "podcast_id~News~Daily~2" selects the third episode of the filtered Daily
            // list in series News, while "4" selects getAllChannels().get(4).
            Log.d(logTag, "onPlayFromMediaId " + mediaId);

            boolean bPodcast = "podcast_id".equals(mediaId.split("~")[0]);

            try {
                if (bPodcast) {//a podcast has been requested
                    // Set before the lookup, so the id changes even when no episode is then found.
                    currentPodcastMediaId = mediaId;

                    String series = mediaId.split("~")[1];
                    String category = mediaId.split("~")[2];
                    int index = Integer.parseInt(mediaId.split("~")[3]);

                    TreeMap<String, ArrayList<Podcast>> categories = podcastCategories.get(series);
                    ArrayList<Podcast> episodes = filterVideoEntries(categories.get(category));
                    // An empty filtered list, such as a category of only videos, plays nothing.
                    if (!episodes.isEmpty()) {
                        Podcast podcast = episodes.get(index);
                        if (null != podcast) {
                            // Selecting the podcast already set in playingPodcast does nothing, so a
                            // repeated tap does not restart it.
                            if (null == RadioTelveniaApplication.playingPodcast ||
                                    !RadioTelveniaApplication.playingPodcast.equals(podcast)) {

                                // The same filtered list that the index was taken from is handed
                                // to PodcastDetailsFragment before playback.
                                PodcastDetailsFragment.podcasts = episodes;

                                playPodcast(podcast);
                            }
                        }
                    }
                } else {//a radio station has been requested
                    // Clearing the id drops the media id from later metadata and state updates and
                    // removes the partially-played mark from browse items.
                    currentPodcastMediaId = null;
                    PlayFragment playFragment = (PlayFragment) MainActivity.getInstance().getFragmentAt(MainActivity.playTabId);
                    if (null != playFragment) {
                        int channelId = Integer.parseInt(mediaId);
                        playFragment.switchStation(RadioTelveniaApplication.getRadioResult().getAllChannels().get(channelId));
                    }
                }
            } catch (NullPointerException | NumberFormatException e) {
                Log.e(logTag, e.toString());
            }
        }

        @Override
        public void onCustomAction(String mediaId, Bundle extras) {
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(logTag, "onBind");
        return super.onBind(intent);
    }

    /**
     * The BASS state is read again on the main thread, and the fragment toggles only if it still
     * equals the state seen when the command arrived. Example: a pause taken while PLAYING, with
     * the stream already PAUSED by run time, does nothing, so a repeated command cannot toggle
     * twice.
     */
    private void togglePlayPause(final int expectedState) {
        try {

            final PlayFragment playFragment = (PlayFragment) MainActivity.getInstance().getFragmentAt(MainActivity.playTabId);
            Log.d(logTag, "aaOnClickPlayPause 1 ");
            if (null != playFragment) {
                Log.d(logTag, "aaOnClickPlayPause 2 ");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(logTag, "aaOnClickPlayPause 3 ");
                        int activeState = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
                        if (activeState == expectedState) {
                            Log.d(logTag, "aaOnClickPlayPause 4 " + expectedState);
                            playFragment.playOrPause(Boolean.TRUE);
                        }
                    }
                });
            }
        } catch (NullPointerException e) {
            Log.e(logTag, e.toString());
        }
    }

    /**
     * handlePause handle pause request
     */
    private void handlePause() {
        // Acts if BASS reports activity or PlayFragment.audioPlaying is set. The session is
        // deactivated first, and the captured state is passed so the toggle happens only if
        // nothing has changed since.
        final int activeState = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
        Log.d(logTag, "aaOnPause 1 " + activeState);
        if ((activeState != BASS.BASS_ACTIVE_STOPPED &&
                activeState != BASS.BASS_ACTIVE_PAUSED) || //neither stopped nor paused
                PlayFragment.audioPlaying) {
            Log.d(logTag, "aaOnPause 2 " + activeState);
            mediaSession.setActive(false);
            togglePlayPause(activeState);
        }
    }

    /**
     * handlePlay handle play request
     */
    private void handlePlay() {
        // Acts only when BASS is stopped or paused and audioPlaying is false; the session is
        // reactivated before toggling because handlePause turned it off.
        final int activeState = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
        Log.d(logTag, "aaOnPlay 1 " + activeState);
        if ((activeState == BASS.BASS_ACTIVE_STOPPED ||
                activeState == BASS.BASS_ACTIVE_PAUSED) && //stopped or paused
                !PlayFragment.audioPlaying) {//not already playing

            Log.d(logTag, "aaOnPlay 2 ");

            if (!mediaSession.isActive()) {
                Log.d(logTag, "aaOnPlay 3 ");
                mediaSession.setActive(true);
            }

            togglePlayPause(activeState);
        }
    }

    /**
     * @param parentId Id to fetch children for
     * @param result   receives the MediaItem List
     */
    @Override
    public void onLoadChildren(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Every path ends in exactly one sendResult, with null for unknown ids or for a
        // NullPointerException or ArrayIndexOutOfBoundsException, such as a "~" id with too few
        // parts.
        try {
            Log.d(logTag, "onLoadChildren parentMediaId " + parentId);

            List<MediaBrowserCompat.MediaItem> mediaItems;
            if ("radioxdevel_root_569".equals(parentId)) {
                // The fetch is asynchronous; this list is built from the current cache, and the
                // reply later triggers a reload of the podcasts node.
                loadPodcastCategories(false);
                mediaItems = getRootItems();
            } else if ("radioxdevel_channels_id".equals(parentId)) {
                mediaItems = getChannelItems();
            } else if ("radioxdevel_podcasts_id".equals(parentId)) {
                mediaItems = getPodcastSeriesItems();
            } else if (("podcast_series_id").equals(parentId.split("~")[0])) {
                String series = parentId.split("~")[1];
                mediaItems = getCategoryItems(series);
            } else if (("podcast_category_id").equals(parentId.split("~")[0])) {
                String series = parentId.split("~")[1];
                String category = parentId.split("~")[2];
                mediaItems = getPodcastEpisodeItems(series, category);
            } else {
                mediaItems = null;
            }
        result.sendResult(mediaItems);
        } catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
            Log.e(logTag, e.toString());
            result.sendResult(null);
        }
    }

    /**
     * getRootItems
     *
     * @return List<MediaItem>
     */
    public List<MediaBrowserCompat.MediaItem> getRootItems() {
        // The channels entry is always present.
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        mediaItems.add(buildBrowsableItem("radioxdevel_channels_id",
                getString(R.string.play_channels).toUpperCase(),
                null));

        // The podcasts entry appears only when a podcast station exists, because
        // loadPodcastCategories fetches from that station's URL.
        if (null != RadioTelveniaApplication.getRadioResult().getPodcastStation()) {
            mediaItems.add(buildBrowsableItem("radioxdevel_podcasts_id",
                    getString(R.string.podcast).toUpperCase(),
                    null));
        }
        return mediaItems;
    }

    /**
     * getCategoryItems
     *
     * @param series series
     * @return List<MediaItem>
     */
    public List<MediaBrowserCompat.MediaItem> getCategoryItems(String series) {
        // An unknown series makes categories null, and the loop's NullPointerException is caught,
        // so the result is empty. Entries follow TreeMap key order, so categories are sorted by
        // name.
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        TreeMap<String, ArrayList<Podcast>> categories = podcastCategories.get(series);
        try {
            for (String category : categories.keySet()) {
                // Each entry's art is the image of the first podcast in that unfiltered list,
                // video entries included. An unknown series makes categories null, which
                // yields an empty list.
                Uri album = Uri.parse(categories.get(category).get(0).imageUrl);
                String id = "podcast_category_id" + "~" + series + "~" + category;

                mediaItems.add(buildBrowsableItem(id, category, album));
            }
        } catch (NullPointerException e) {
            Log.e(logTag, e.toString());
        }

        return mediaItems;
    }

    /**
     * getDurationMs
     *
     * @return long
     */
    public long getDurationMs() {
        // Stations report 0. BASS_ChannelBytes2Seconds takes the stream's format into account, so
        // a length of 3.5 seconds gives 3500 ms.
        long ms = 0;
        if (PlayFragment.isPodcast()) {
            long byteLength = BASS.BASS_ChannelGetLength(PlayFragment.getStreamHandle(), BASS.BASS_POS_BYTE);
            // the length in bytes is converted to seconds by BASS_ChannelBytes2Seconds
            ms = (long) (BASS.BASS_ChannelBytes2Seconds(PlayFragment.getStreamHandle(), byteLength) * 1000);
        }
        return ms;
    }

    /**
     * getPodcastEpisodeItems
     *
     * @param series   Series
     * @param category Category
     * @return MediaItem List
     */
    public List<MediaBrowserCompat.MediaItem> getPodcastEpisodeItems(String series, String category) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        TreeMap<String, ArrayList<Podcast>> categories = podcastCategories.get(series);
        try {
            // An unknown series or category ends in the catch below and returns the items
            // built so far.
            ArrayList<Podcast> podcasts = filterVideoEntries(categories.get(category));
            for (int podcastCounter = 0; podcastCounter < podcasts.size(); podcastCounter++) {
                Podcast podcast = podcasts.get(podcastCounter);
                String id = podcast.mediaId;
                String desc = podcast.subtitle;
                if (desc.equals("")) {//assign description when no subtitle exists
                    desc = podcast.description;
                }
                String url = podcast.mediaUrl;
                if (url.equals("")) {//use fallback when the url is empty
                    url = podcast.link;
                }
                mediaItems.add(buildPodcastItem(id, podcast.title, desc, Uri.parse(url)));
            }
        } catch (NullPointerException e) {
            Log.e(logTag, e.toString());
        }
        return mediaItems;
    }

    /**
     * getPositionMs
     *
     * @return Long
     */
    public long getPositionMs() {
        // Stations report -1, which the session reads as an unknown position.
        long ms = -1;
        if (PlayFragment.isPodcast()) {
            long bytePos = BASS.BASS_ChannelGetPosition(PlayFragment.getStreamHandle(), BASS.BASS_POS_BYTE);
            // the position in bytes is converted to seconds by BASS_ChannelBytes2Seconds
            ms = (long) (BASS.BASS_ChannelBytes2Seconds(PlayFragment.getStreamHandle(), bytePos) * 1000);
        }
        return ms;
    }

    /**
     * getPodcastSeriesItems
     *
     * @return MediaItem List
     */
    public List<MediaBrowserCompat.MediaItem> getPodcastSeriesItems() {

        // Example: a cache with only the series "News" skips the series level and shows its
        // categories at once; an empty cache takes the else branch and returns an empty list.
        if (podcastCategories.size() == 1) {//a single series: list its categories directly
            return getCategoryItems((String) podcastCategories.keySet().toArray()[0]);
        } else {
            List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
            try {
                for (String series : podcastCategories.keySet()) {
                    Log.d(logTag, "key: " + series + "; Value: " + String.valueOf(podcastCategories.get(series)));
                    TreeMap<String, ArrayList<Podcast>> categories = podcastCategories.get(series);
                    // Each series uses the image of the first podcast in its alphabetically first
                    // category; an empty category stops the loop with an
                    // IndexOutOfBoundsException, which this catch does not handle.
                    Uri album = Uri.parse(categories.get((String) categories.keySet().toArray()[0]).get(0).imageUrl);
                    String id = "podcast_series_id" + "~" + series;

                    mediaItems.add(buildBrowsableItem(id, series, album));
                }
            } catch (NullPointerException e) {
                Log.e(logTag, e.toString());
            }
            return mediaItems;
        }
    }


    /**
     * @param clientPackageName The name of the package that is requesting service
     * @return the root of the content hierarchy
     */
    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root, whatever its package or uid; onLoadChildren recognises
        // this id and answers with the root items.
        Log.d(logTag, "onGetRoot: clientPackageName " + clientPackageName + "; clientUid " + clientUid);

        // Returns a root ID that clients can use with onLoadChildren() to retrieve
        // the content hierarchy.
        return new MediaBrowserServiceCompat.BrowserRoot("radioxdevel_root_569", null);
    }

    /**
     * onCreate
     */
    @Override
    public void onCreate() {
        // Everything below runs only when the car-app resource is set, so in other builds no
        // receiver is registered and no session or token is created here.
        super.onCreate();

        Log.d(logTag, "car step 0 ");

        try {

            Log.d(logTag, "car step 1 " + isRunningInCarMode(getApplicationContext()));

            if (isCarAppMode(getApplicationContext())) {

                registerAndroidAutoReceiver();

                Log.d(logTag, "car step 2 " + isRunningInCarMode(getApplicationContext()));

                // Without a running MainActivity, while the UI mode is car, a player activity is
                // started in a new task. Otherwise the cover and state are pushed at once, which
                // also creates the session through notifyAndroidAutoChange.
                if (!isActivityAvailable() &&
                        isRunningInCarMode(getApplicationContext())) {
                    Log.d(logTag, "car step 3a");
                    startActivity(new Intent(this.getApplicationContext(), NotificationPlayerActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                } else {
                    Log.d(logTag, "car step 3b");
                    notifyAndroidAutoChange("AndroidAutoIntentActionUpdateCover");
                    notifyAndroidAutoChange("AndroidAutoIntentActionUpdateState");
                }
            }
        } catch (NullPointerException e) {
            Log.d(logTag, "car step 1b");
            Log.e(logTag, e.toString());
        }
    }


    /**
     * onDestroy
     */
    @Override
    public void onDestroy() {
        Log.d(logTag, "onDestroy");
        // Unregisters the receiver added in onCreate, then releases the session once it exists.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(aaReceiver);
        if (mediaSession != null) {
            mediaSession.release();
        }
    }
}
