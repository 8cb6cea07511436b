/*
 * Runs the app's main screen: a tabbed pager whose set of tabs comes from the radio configuration,
 * an overlay container for detail screens, a play bar with a volume slider, a stereo level meter,
 * house banners or AdMob ads, and a separate button bar on televisions. onCreate calls
 * configureTabs to assign the static tab positions, builds the pager and tabs, selects the start
 * tab and then loads banners. The tab positions, theme colours, volume values and media session
 * are static, so other classes read them without an activity reference. Playback state is read
 * from the BASS stream handle that PlayFragment exposes and pushed, through refreshMediaSession,
 * to the notification, to Android Auto broadcasts or to the media session. Transport commands from
 * the media session and from key events are posted to the main looper before they reach
 * PlayFragment, while the meter, the banner rotation and the volume-bar hide timer each run on
 * their own worker thread.
 */
package com.telvenia.radioxdevel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Target;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.un4seen.bass.BASS;
import com.telvenia.radioxdevel.fragments.ChartDetailFragment;
import com.telvenia.radioxdevel.fragments.ContactFragment;
import com.telvenia.radioxdevel.fragments.DashboardFragment;
import com.telvenia.radioxdevel.fragments.FavoriteFragment;
import com.telvenia.radioxdevel.fragments.FrequenciesFragment;
import com.telvenia.radioxdevel.fragments.HtmlFragment;
import com.telvenia.radioxdevel.fragments.MediaListFragment;
import com.telvenia.radioxdevel.fragments.MediaWrapperFragment;
import com.telvenia.radioxdevel.fragments.MenuFragment2;
import com.telvenia.radioxdevel.fragments.MenuWrapperFragment;
import com.telvenia.radioxdevel.fragments.PlanningFragment;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.fragments.PodcastCategoryFragment;
import com.telvenia.radioxdevel.fragments.PodcastCategoryFragment2;
import com.telvenia.radioxdevel.fragments.PodcastWrapperFragment;
import com.telvenia.radioxdevel.fragments.ProfileFragment;
import com.telvenia.radioxdevel.fragments.RecordDetailFragment;
import com.telvenia.radioxdevel.fragments.SettingsFragment;
import com.telvenia.radioxdevel.models.AppConfig;
import com.telvenia.radioxdevel.models.AppSettings;
import com.telvenia.radioxdevel.models.Banner;
import com.telvenia.radioxdevel.models.ChartEntry;
import com.telvenia.radioxdevel.models.Station;
import com.telvenia.radioxdevel.utils.BitmapDataObject;
import com.telvenia.radioxdevel.utils.CustomViewPager;
import com.telvenia.radioxdevel.utils.ImageUtils;
import com.telvenia.radioxdevel.utils.MediaHelper;
import com.telvenia.radioxdevel.utils.MyOneSignal;
import com.telvenia.teleromauno.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends androidx.fragment.app.FragmentActivity implements PlayerHost {

    /**
     * Assigned only in onCreate and never reset in this class. getInstance and getMainActivity
     * return it, and the media session callbacks use it to reach the play fragment. It is null
     * before the first onCreate.
     */
    private static MainActivity instance;

    public static final String TAG = MainActivity.class.getSimpleName();

    public static Boolean defaultFalse = false;
    // Cached result of the television UI mode check
    public static Boolean tvModeCache;

    /**
     * Last title, artist and album pushed to the media session. updateMediaMetadata compares new
     * text against these three and rebuilds the metadata only when one differs. They start empty,
     * so the first song with any non-empty field always triggers a push.
     */
    private static String songTitle = "";
    private static String songArtist = "";
    private static String songAlbum = "";

    /**
     * Last PlaybackStateCompat state published by updatePlaybackState. It starts at -1, which
     * matches neither STATE_PAUSED nor STATE_PLAYING, so the first call always publishes a state.
     */
    private static int lastPlaybackState = -1;

    /**
     * Banner image height in pixels. initScreenAndBanners computes it and startBannerTurnover
     * applies it to the banner view. It stays 0 until initScreenAndBanners runs.
     */
    public static int bannerHeight = 0;

    public static final Boolean defaultTrue = true;
    /**
     * Fallback used by isMeterEnabled when the meter preference has never been written, so the
     * meter is on by default.
     */
    private static final Boolean defaultMeterEnabled = defaultTrue;

    /**
     * Pager positions of the tabs. configureTabs reassigns these in onCreate, and -1 marks a tab
     * that the current layout lacks; the values written here only hold until then. favoritesTabId
     * is the last page in every layout configureTabs sets, so the adapter's page count is
     * favoritesTabId + 1.
     */
    public static int menuTabId = 0;
    public static int podcastTabId = 1;
    public static int mediaTabId = 2;
    public static int playTabId = 3;
    public static int videoTabId = 4;
    public static int chartTabId = 5;
    public static int planningTabId = 6;
    public static int favoritesTabId = 7;
    public static Integer defaultTabId = 2;

    /**
     * Page shown at launch and the target of back navigation from other tabs. onCreate sets it to
     * menuTabId for dashboard layouts and to playTabId otherwise.
     */
    public static int startTab;
    /**
     * Grid column count; setupTvLayout raises it to 5 on a television.
     */
    public static int gridColumns = 1;

    private Toolbar toolbar;
    private TextView titleView;
    private AppCompatImageView logoView;
    private AppCompatImageButton backButton;
    private AppCompatImageButton settingsButton;
    private AppCompatImageButton freqButton;
    private AppCompatImageButton infoButton;
    private AdView adView;
    /**
     * Set by the AdMob listener: true after an ad loads and false after a load fails. It is null
     * until one of the two callbacks runs.
     */
    public Boolean adLoaded;
    private TabLayout tabLayout;
    private LinearLayout tvTabLayout;
    private AppCompatImageButton tvMenuButton;
    private AppCompatImageButton tvMediaButton;
    private AppCompatImageButton tvPlayButton;
    private AppCompatImageButton tvPlayVideoButton;
    private AppCompatImageButton tvChartButton;
    private AppCompatImageButton tvFavoritesButton;
    private AppCompatImageButton tvInfoButton;
    private SharedPreferences prefs;
    private LinearLayout meterLayout;
    private ProgressBar leftMeter;
    private ProgressBar rightMeter;
    public static PlayerView playerView;
    private LinearLayout playBar;
    private LinearLayout volumeLayout, infoLayout;
    private AppCompatSeekBar volumeSeekBar;
    private AppCompatImageButton volumeButton;
    /**
     * Uptime in milliseconds of the last volume change or slider opening. The hide thread started
     * by showVolumeBar keeps the slider open until 3000 ms past this value, so each change pushes
     * the deadline back.
     */
    private long lastVolumeTouch;
    /**
     * Created in onCreate before createNotificationChannel, which needs it, and later used by
     * refreshMediaSession to post the notification.
     */
    private static NotificationManagerCompat notificationManager;
    private Context appContext;
    /**
     * Static, so one session serves the whole process. initMediaSession creates it only when it is
     * null, and notifyBluetoothMetadata also creates it on demand before writing metadata.
     */
    public static MediaSessionCompat mediaSession;
    private MediaHelper mediaHelper;
    private AppConfig config;
    /**
     * Music stream values shared with other classes. onCreate fills audioManager, maxVolume and
     * currentVolume; afterwards currentVolume follows the play bar slider listener and the volume
     * keys.
     */
    public static AudioManager audioManager;
    public static Integer maxVolume;
    public static Integer currentVolume;
    // Volume the mute buttons restore; 2 until a mute stores one, as ensureMinimumVolume raises to.
    public static Integer previousVolume = 2;
    /**
     * Set at the start of onKeyDown when the key is volume up or down, and reset to false before
     * onKeyDown returns.
     */
    private static boolean volumeFromKeys;
    public static Boolean videoActive = false;
    com.facebook.appevents.AppEventsLogger facebookLogger;
    /**
     * Theme colours parsed in applyThemeColors and read as statics, for example by the tab tints,
     * the TV buttons and the notification colour. backgroundColor is left unchanged when the
     * configured background is "#000000".
     */
    public static int toolbarColor, statusBarColor, titleColor, navColor,
        tabTextColor, tabSelectedColor, tabBarColor, selectedIconColor, playBarColor,
        iconColor, meterBarColor, meterTintColor, accentColor, accentBrightColor,
        accentDarkColor, tvTabBarColor, volumeIconBaseColor, volumeIconColor,
        backgroundColor;

    /**
     * Link of the banner image currently on screen, opened on tap. pendingBannerLink holds the
     * link of the banner being requested and is copied into bannerLink only when its bitmap
     * arrives, so the link follows the images that have loaded rather than the ones requested.
     */
    private String bannerLink;
    private String pendingBannerLink;

    /**
     * House banners from the banner feed, refilled in place on each response. Whether it is empty
     * decides, through hasRotatingBanners, between banner rotation and AdMob.
     */
    private List<Banner> bannerList = new ArrayList<>();

    /**
     * Dashboard banners from the same feed; the image of the first one becomes
     * DashboardFragment.defaultBitmap.
     */
    public List<Banner> dashboardBanners = new ArrayList<>();

    /**
     * Always a SectionPagerAdapter, which getCurrentFragment relies on when it casts this field.
     */
    private FragmentPagerAdapter pagerAdapter;
    private CustomViewPager viewPager;
    /**
     * Container for overlay fragments added by replaceFragment. It is VISIBLE exactly when
     * viewPager is GONE; handleBack and tab selection switch back to the pager and hide it again.
     */
    private FrameLayout anchorLayout;

    /**
     * Each lock admits one worker loop. startMeter and startBannerTurnover take theirs with
     * tryLock, so a second start while a loop is running returns at once instead of running a
     * second loop.
     */
    Lock meterLock = new ReentrantLock();
    Lock bannerLock = new ReentrantLock();

    /**
     * Makes refreshTabs register its tab selection listener only once, although refreshTabs runs
     * again from reloadPages.
     */
    private Boolean tabsInitialized = false;
    /**
     * True while the volume-slider hide thread is polling; showVolumeBar starts no second thread
     * while it is set.
     */
    private Boolean hideThreadRunning = false;
    /**
     * Set by stopMeter and cleared by startMeter. The meter loop exits once it is true.
     */
    private Boolean meterStopped = false;
    private Boolean appPaused = false;

    /**
     * Transport controls from the media session. Handlers post their UI work to the main looper.
     * Throughout this class, the stopped and paused states from BASS_ChannelIsActive count as not
     * playing, and any other value counts as playing.
     */
    private final class MediaSessionCallback extends MediaSessionCompat.Callback {
        // Play the station with the given media id
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // mediaId is parsed as a decimal number and used as the key for getAllChannels().get;
            // a non-numeric id makes Integer.valueOf throw NumberFormatException. Nothing happens
            // when the play fragment has not been created yet.
            Log.d(TAG, "onPlayFromMediaId " + mediaId);
            final PlayFragment playFragment = (PlayFragment) MainActivity.this.getFragmentAt(MainActivity.playTabId);
            if (playFragment != null) {
                playFragment.switchStation(RadioTelveniaApplication.getRadioResult().getAllChannels().
                        get(Integer.valueOf(mediaId)));
            }
        }

        // Play
        @Override
        public void onPlay() {
            // Acts only when the stream is stopped or paused and PlayFragment.audioPlaying is
            // false, so a play command while already playing does nothing. The fragment call is
            // posted to the main looper so the fragment work runs on the UI thread.
            final int playbackState = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
            if ((playbackState == BASS.BASS_ACTIVE_STOPPED || playbackState == BASS.BASS_ACTIVE_PAUSED) && !PlayFragment.audioPlaying) {
                final PlayFragment playFragment = (PlayFragment) MainActivity.this.getFragmentAt(MainActivity.playTabId);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // While video is shown, the video player is toggled instead of the audio
                        // stream.
                        if (PlayFragment.getVideoFlag())
                            playFragment.toggleVideoPlayPause();
                        else
                            playFragment.playOrPause(true);
                    }
                });
            }
        }

        // Pause
        @Override
        public void onPause() {
            // Guarded by the negation of onPlay's condition: it acts when the stream is active or
            // audioPlaying is true, and calls the same playOrPause(true) that onPlay uses for
            // audio, so each command acts only from its matching state.
            final int playbackState = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
            if ((playbackState != BASS.BASS_ACTIVE_STOPPED && playbackState != BASS.BASS_ACTIVE_PAUSED) || PlayFragment.audioPlaying) {
                final PlayFragment playFragment = (PlayFragment) MainActivity.this.getFragmentAt(MainActivity.playTabId);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        playFragment.playOrPause(true);
                    }
                });
            }
        }

        // Stop
        @Override
        public void onStop() {
            // Stop only logs; no playback call is made from here.
            Log.d(TAG, "onStop");
        }

        /**
         * Seeking, queue selection and custom actions are accepted by the session but do nothing.
         */
        @Override
        public void onSeekTo(long position) {
        }

        // Skip to next
        @Override
        public void onSkipToNext() {
            // Podcasts skip forward one episode and radio one channel. A skip is dropped rather
            // than queued while playFragment.seekBusy (podcast) or channelSwitchBusy (radio) is
            // true. A null instance or fragment surfaces as a NullPointerException here, which is
            // only logged.
            try {
                final PlayFragment playFragment = (PlayFragment) MainActivity.getInstance().getFragmentAt(MainActivity.playTabId);
                if (playFragment != null) {
                    if (PlayFragment.isPodcast() && !playFragment.seekBusy) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                playFragment.skipPodcast(1);
                            }
                        });
                    } else if (!PlayFragment.isPodcast() && !playFragment.channelSwitchBusy) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                playFragment.skipRadioChannel(1);
                            }
                        });
                    }
                }
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }

        // Skip to previous
        @Override
        public void onSkipToPrevious() {
            // Mirrors onSkipToNext: podcasts call restartOrPrevious and radio steps one channel
            // back, under the same busy-flag checks.
            final PlayFragment playFragment = (PlayFragment) MainActivity.getInstance().getFragmentAt(MainActivity.playTabId);
            if (playFragment != null) {
                if (PlayFragment.isPodcast() && !playFragment.seekBusy) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            playFragment.restartOrPrevious();
                        }
                    });
                } else if (!PlayFragment.isPodcast() && !playFragment.channelSwitchBusy) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            playFragment.skipRadioChannel(-1);
                        }
                    });
                }
            }
        }

        @Override
        public void onSkipToQueueItem(long id) {
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
        }
    }

    /**
     * Maps the BASS channel state to paused or playing and publishes it only when it differs from
     * lastPlaybackState. A new position therefore reaches the session only together with a state
     * change; while the state stays the same, calls with new positions publish nothing.
     */
    private void updatePlaybackState(long position) {
        final int playbackState = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());

        // Figure out what the new playback state should be
        int newState = PlaybackStateCompat.STATE_PAUSED;
        if (playbackState != BASS.BASS_ACTIVE_STOPPED && playbackState != BASS.BASS_ACTIVE_PAUSED) {
            newState = PlaybackStateCompat.STATE_PLAYING;
        }

        if (newState != MainActivity.lastPlaybackState) {
            MainActivity.lastPlaybackState = newState;

            // Skip actions are offered only for a podcast or when there is more than one channel;
            // a single radio station offers just play and pause. Example: two channels and no
            // podcast give SKIP_TO_NEXT | SKIP_TO_PREVIOUS | PLAY | PAUSE.
            PlaybackState.Builder stateBuilder =
                    new PlaybackState.Builder()
                            .setActions(PlayFragment.isPodcast() ||
                                    RadioTelveniaApplication.getRadioResult().getAllChannels().size() > 1 ?
                                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                                    PlaybackStateCompat.ACTION_PLAY |
                                    PlaybackStateCompat.ACTION_PAUSE :
                                    PlaybackStateCompat.ACTION_PLAY |
                                    PlaybackStateCompat.ACTION_PAUSE);

            // Playback speed is 0 when paused and 1 when playing, so controllers advance the shown
            // position from the given value only while playing.
            if (PlaybackStateCompat.STATE_PAUSED == newState) {
                stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED,
                        position, 0);
                Log.d(TAG, "mediasession STATE_PAUSED");
            } else {
                stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING,
                        position, 1);
                Log.d(TAG, "mediasession STATE_PLAYING");
            }

            // The framework PlaybackState built above is converted with fromPlaybackState because
            // the session is the compat type.
            mediaSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.build()));
        }
    }

    /**
     * Requests the banner feed through the application's JSON request helper; the response goes to
     * bannerListener and failures to bannerErrorListener. A null or empty URL sends no request and
     * starts neither banners nor ads from here.
     */
    private void loadBannerList() {
        String bannerUrl = RadioTelveniaApplication.getRadioResult().getBannerUrl();
        if (bannerUrl != null && !bannerUrl.equals("")) {
            Log.d(TAG, "volleyGetBannerList GetUrl " + bannerUrl);

            RadioTelveniaApplication.addJsonRequest(bannerUrl, bannerListener, bannerErrorListener);
        }
    }

    /**
     * Refills both banner lists from the response, then starts banner rotation when house banners
     * exist, or falls back to AdMob when there are none or the JSON cannot be parsed.
     */
    private Response.Listener<JSONObject> bannerListener = new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
            try {
                bannerList.clear();
                bannerList.addAll(Banner.parseBanners(response));

                dashboardBanners.clear();
                dashboardBanners.addAll(Banner.parseDashboardBanners(response));

                if (dashboardBanners.size() > 0) {

                    Log.d(TAG, "BANNER DASHBOARD 3 " + dashboardBanners.get(0).imageUrl);

                    DashboardFragment.defaultBitmap =
                            new BitmapDataObject(ImageUtils.getBitmapFromUrl
                                    (dashboardBanners.get(0).imageUrl)).getBitmap();
                }

                // bannerList was just refilled, so only its emptiness decides the path: no house
                // banners falls back to AdMob.
                if (bannerList == null || bannerList.isEmpty())
                    initAdMob();
                else
                    startBannerTurnover();
            } catch (JSONException e) {
                // On a parse error AdMob is tried, but initAdMob does nothing when bannerList had
                // already been refilled before the error was thrown.
                initAdMob();
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Any network or HTTP error falls back to AdMob. A NullPointerException anywhere in the block,
     * including inside initAdMob, is caught and only logged.
     */
    private Response.ErrorListener bannerErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.d(TAG, MainActivity.this.getString(R.string.connection_error_msg)
                        + error.toString());

                initAdMob();
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Back navigation for both the back key and the toolbar back button. Checks run in this order:
     * full-screen video first, then the pager tabs (a tab at its root goes to the start tab, a
     * deeper one pops its child back stack), then an overlay shown in anchorLayout.
     */
    private void handleBack() {
        if (mediaHelper.isFullScreen()) {
            // In the video version the full-screen player is taken from videoTabId, otherwise from
            // playTabId; a missing fragment makes back do nothing.
            final PlayFragment playFragment =
                    (PlayFragment) getFragmentAt(isVideoVersion() ? videoTabId : playTabId);
            if (playFragment != null)
                playFragment.exitFullScreen();
        } else {
            androidx.fragment.app.FragmentManager fragmentManager;

            // A visible pager means back acts on the current tab; a GONE pager means an overlay
            // from replaceFragment is showing.
            if (viewPager.getVisibility() != View.GONE) {
                int currentItem = viewPager.getCurrentItem();
                // Only the menu, media, chart and podcast tabs have child containers to navigate
                // back through; any other tab, such as play, video, planning or favorites, goes
                // straight to the start tab, or exits from it.
                if (currentItem != menuTabId && currentItem != mediaTabId
                        && currentItem != chartTabId && currentItem != podcastTabId) {
                    goToStartTab();
                    return;
                }

                int fragmentId;

                if (currentItem == menuTabId) {
                    fragmentId = R.id.menu_wrapper_anchor;
                } else if (currentItem == mediaTabId) {
                    fragmentId = R.id.media_wrapper_anchor;
                } else if (currentItem == chartTabId) {
                    fragmentId = R.id.chart_wrapper_anchor;
                } else if (currentItem == podcastTabId) {
                    fragmentId = R.id.podcast_wrapper_anchor;
                } else {
                    // The guard above admits only the four tabs, so this branch is not taken.
                    fragmentId = -1;
                }

                // The fragment currently in this tab's child container, looked up in the child
                // manager of the page fragment.
                Fragment fragment = getCurrentFragment().getChildFragmentManager()
                        .findFragmentById(fragmentId);
                // && binds tighter than ||, so the two version checks apply only to the podcast
                // category types. A root list fragment, or a getBackStackEntryCount() of at most 1,
                // means the tab is at its root, and back returns to the start tab.
                if ((fragment instanceof MenuFragment2) ||
                        (fragment instanceof MediaListFragment) ||
                        (fragment instanceof PodcastCategoryFragment2)
                                && !isVideoVersion() ||
                        (fragment instanceof PodcastCategoryFragment)
                                && isPodcastVersion() ||
                        getCurrentFragment().getChildFragmentManager().getBackStackEntryCount() <= 1) {
                    goToStartTab();
                    return;
                }

                // For a fragment whose getTag() is "web_radio", popBackStackImmediate runs here and
                // again at the end of the method: two calls for a single back press.
                if (fragment.getTag().equals("web_radio")) {
                    getCurrentFragment().getChildFragmentManager().popBackStackImmediate();
                }
                fragmentManager = getCurrentFragment().getChildFragmentManager();
            } else {
                fragmentManager = getSupportFragmentManager();
                // With a count of at most 1, popBackStackImmediate is not called. The pager comes
                // back instead, and the back button stays visible only if the current tab's wrapper
                // still shows a non-root fragment.
                if (fragmentManager.getBackStackEntryCount() <= 1) {
                    viewPager.setVisibility(View.VISIBLE);
                    anchorLayout.setVisibility(View.GONE);
                    updateTabTitle(viewPager.getCurrentItem());
                    backButton.setVisibility(View.GONE);

                    if (viewPager.getCurrentItem()
                            == menuTabId) {
                        Fragment fragment = getCurrentFragment().getChildFragmentManager()
                                .findFragmentById(R.id.menu_wrapper_anchor);

                        if (fragment != null && !(fragment instanceof MenuFragment2)) {
                            backButton.setVisibility(View.VISIBLE);
                        }
                    } else if (viewPager.getCurrentItem()
                            == mediaTabId) {
                        Fragment fragment = getCurrentFragment().getChildFragmentManager()
                                .findFragmentById(R.id.media_wrapper_anchor);

                        if (fragment != null && !(fragment instanceof MediaListFragment)) {
                            backButton.setVisibility(View.VISIBLE);
                        }
                    } else if (viewPager.getCurrentItem()
                            == chartTabId) {
                        Fragment fragment = getCurrentFragment().getChildFragmentManager()
                                .findFragmentById(R.id.chart_wrapper_anchor);

                        if (fragment != null && !(fragment instanceof PodcastCategoryFragment2)) {
                            backButton.setVisibility(View.VISIBLE);
                        }
                    } else if (viewPager.getCurrentItem()
                            == podcastTabId) {
                        Fragment fragment = getCurrentFragment().getChildFragmentManager()
                                .findFragmentById(R.id.podcast_wrapper_anchor);

                        if (fragment != null && !(fragment instanceof PodcastCategoryFragment)) {
                            backButton.setVisibility(View.VISIBLE);
                        }
                    }

                    // Returning from the overlay to the play tab hides the play bar and volume
                    // slider, as selecting the play tab does.
                    if (getCurrentFragment() instanceof PlayFragment) {
                        hideVolumeBar();
                    }
                    return;
                }
            }
            // Pops one entry: from the current page's child manager when the pager is showing,
            // otherwise from the activity's manager.
            fragmentManager.popBackStackImmediate();
        }
    }

    /**
     * Pushes song text to the media session only when Bluetooth A2DP output is on or the device is
     * a television; otherwise nothing is sent. audioManager and mediaSession are created on demand
     * first. The fixed arguments are duration 0, progress -1 and buffered 0; for a podcast
     * updateMediaMetadata replaces the progress with the stream position.
     */
    private void notifyBluetoothMetadata(String title, String artist, String album) {
        if (audioManager == null)
            audioManager = (AudioManager) getSystemService((Context.AUDIO_SERVICE));

        if (mediaSession == null)
            initMediaSession();

        if (audioManager != null && (audioManager.isBluetoothA2dpOn() || isTelevision())) {
            updateMediaMetadata(artist, album, title, 0, -1, 0);
        }
    }

    /**
     * Sizes the banner from the smallest screen width, then either requests the banner feed or,
     * when there is no feed URL, goes straight to AdMob.
     */
    private void initScreenAndBanners() {
        String urlBanner = RadioTelveniaApplication.getRadioResult().getBannerUrl();

        // bannerHeight is ImageUtils.dpToPx(smallestScreenWidthDp) times 0.15625, truncated: a
        // result of 1080 gives 1080 × 0.15625 = 168.75, stored as 168.
        bannerHeight = (int) ((ImageUtils.dpToPx(this, getResources()
                .getConfiguration().smallestScreenWidthDp)) * 0.15625);

        if (urlBanner != null && !urlBanner.equals("")) {
            loadBannerList();
        } else {
            initAdMob();
        }
    }

    /**
     * A back press on the start tab leads to exitApp; from any other tab it moves to the start tab
     * and hides the back button.
     */
    private void goToStartTab() {
        if (viewPager.getCurrentItem() != startTab) {
            viewPager.setCurrentItem(startTab);
            backButton.setVisibility(View.GONE);
        } else {
            exitApp();
        }
    }

    /**
     * While audio plays, the exit dialog offers to finish, cancel or go to the background. When
     * nothing plays, the home screen is opened and the activity is not finished.
     */
    private void exitApp() {
        final int playbackState = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
        if ((playbackState != BASS.BASS_ACTIVE_STOPPED && playbackState != BASS.BASS_ACTIVE_PAUSED)
                || PlayFragment.audioPlaying) {
            showExitDialog();
        } else {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startActivity(startMain);
        }
    }

    /**
     * The channel id "569" is the same string buildNotification passes to
     * NotificationCompat.Builder; on API 26 and later a notification is only shown in a channel
     * that exists. IMPORTANCE_LOW posts without sound.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = config.getRadioName();
            String description = config.getRadioSubtitle();
            int importance = NotificationManager.IMPORTANCE_LOW;
            String channelId = "569";
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);

            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * The isFinishing() check means no dialog is built once finish() has started. The positive
     * button logs APP_exit and finishes, the negative one only dismisses, and the neutral one logs
     * APP_background and opens the home screen without stopping playback.
     */
    private void showExitDialog() {
        if (!isFinishing()) {
            androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder =
                    new androidx.appcompat.app.AlertDialog.Builder(this);
            alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
            alertDialogBuilder.setTitle(R.string.app_name);
            alertDialogBuilder.setMessage(R.string.exit_dialog_msg);
            androidx.appcompat.app.AlertDialog.Builder exitDialogBuilder
                    = alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int id) {
                    RadioTelveniaApplication.logFirebaseEvent("APP_exit");

                    finish();
                }
            })
                    .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            exitDialogBuilder.setNeutralButton(R.string.exit_dialog_background_msg, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    RadioTelveniaApplication.logFirebaseEvent("APP_background");
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startActivity(startMain);
                }
            });

            exitDialogBuilder.create().show();
        }
    }

    /**
     * Derives a layout name from which config sections exist. The menu counts when any of timer,
     * planning station, website, last songs or video podcast is set; the chart when a chart is
     * set; media when media is set and the device is not a television. Example: timer and media
     * set, no chart, on a phone gives menuTab true, chartTab false, mediaTab true, so
     * "menu_3nd_media". All three false give "basic", and a null config gives "". It is recomputed
     * and logged on every call, including each is*Version check.
     */
    public static String getAppVersionType() {
        String appVersionType = "";

        AppConfig radioResult = RadioTelveniaApplication.getRadioResult();
        if (radioResult != null) {
            Boolean menuTab = false;

            if (radioResult.getTimer() == null && radioResult.getPlanningStation() == null &&
                    radioResult.getWebsite() == null && radioResult.getLastSongs() == null &&
                    radioResult.getVideoPodcast() == null) {
                menuTab = false;
            } else {
                menuTab = true;
            }

            Boolean chartTab = false;
            if (radioResult.getChart() != null) {
                chartTab = true;
            }

            Boolean mediaTab = false;
            if (radioResult.getMedia() != null && !MainActivity.isTelevision()) {
                mediaTab = true;
            }

            Log.d(TAG, "getAppVersionType tabs: menuTab " + menuTab + ", chartTab " + chartTab + ", mediaTab " + mediaTab);

            if (menuTab && chartTab && mediaTab) {
                appVersionType = "pro";
            } else if (menuTab && chartTab && !mediaTab) {
                appVersionType = "menu_3nd_chart";
            } else if (!menuTab && chartTab && !mediaTab) {
                appVersionType = "menu_chart";
            } else if (menuTab && !chartTab && !mediaTab) {
                appVersionType = "menu";
            } else if (!menuTab && !chartTab && mediaTab) {
                appVersionType = "media";
            } else if (menuTab && !chartTab && mediaTab) {
                appVersionType = "menu_3nd_media";
            } else if (!menuTab && chartTab && mediaTab) {
                appVersionType = "chart_3nd_media";
            } else {
                appVersionType = "basic";
            }

            Log.d(TAG, "getAppVersionType " + appVersionType);
        }
        return appVersionType;
    }

    /**
     * Returns the activity stored in onCreate, or null before the first onCreate.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Returns a drawable for the tab at position, or -1 for no icon; in the video version only the
     * favorites tab gets an icon and the others rely on the text from getTabTitle. Positions are
     * compared with the current static tab ids; since every position is 0 or more, a -1 id never
     * matches. A position matching no id throws IllegalArgumentException.
     */
    private int getTabIcon(int position) {
        if (isVideoVersion()) {
            if (position == favoritesTabId) {
                return R.drawable.ic_ms_heart;
            } else {
                return -1;
            }
        }

        if (position == menuTabId) {
            int menuSections = 0;

            // One bit per configured menu section
            if (config.getSettings().dashboardLayoutType == 0) {
                // A timer counts only when its url is non-empty; as the first bit it is assigned
                // rather than or-ed in. Example: only a planning station configured gives
                // menuSections 2 and the calendar icon.
                if (config.getTimer() != null && !RadioTelveniaApplication.getRadioResult().getTimer()
                        .url.equals(""))
                    menuSections = 1;

                if (config.getPlanningStation() != null)
                    menuSections |= 2;

                if (config.getWebsite() != null)
                    menuSections |= 4;

                if (config.getLastSongs() != null)
                    menuSections |= 8;

                if (config.getVideoPodcast() != null)
                    menuSections |= 16;
            }

            // Only a single configured section gets its own icon. Anything else shows the generic
            // menu icon: a mix such as schedule plus website (2 | 4 = 6), no section at all, or a
            // dashboardLayoutType other than 0.
            if (menuSections == 1) {
                return R.drawable.ic_ms_timer;
            } else if (menuSections == 2) {
                return R.drawable.ic_ms_calendar;
            } else if (menuSections == 4) {
                return R.drawable.ic_ms_globe;
            } else if (menuSections == 8) {
                return R.drawable.ic_headphone;
            } else if (menuSections == 16) {
                return R.drawable.ic_ms_video_podcast;
            } else {
                return R.drawable.ic_ms_menu;
            }
        } else if (position == podcastTabId) {
            return R.drawable.ic_headphone;
        } else if (position == mediaTabId) {
            return R.drawable.ic_photo_filter;
        } else if (position == playTabId) {
            return R.drawable.ic_play_circle_outline_white_24dp;
        } else if (position == videoTabId) {
            return R.drawable.ic_channel_chooser;
        } else if (position == chartTabId) {
            return R.drawable.ic_chart_24dp;
        } else if (position == planningTabId) {
            return R.drawable.ic_ms_calendar;
        } else if (position == favoritesTabId) {
            return R.drawable.ic_account_circle_white_24dp;
        } else {
            throw new IllegalArgumentException("No icon id for the given tab id");
        }
    }

    /**
     * Only the video version labels tabs, with upper-cased text from string resources; every other
     * version returns "" and shows icons only. toUpperCase() uses the default locale.
     */
    private String getTabTitle(int position) {
        if (isVideoVersion()) {
            int resourceId;

            if (position == menuTabId) {
                resourceId = R.string.tab_menu;
            } else if (position == podcastTabId) {
                resourceId = R.string.tab_podcast;
            } else if (position == mediaTabId) {
                resourceId = R.string.tab_social;
            } else if (position == playTabId) {
                resourceId = R.string.tab_radio;
            } else if (position == videoTabId) {
                resourceId = R.string.tab_tv;
            } else if (position == chartTabId) {
                resourceId = R.string.tab_chart;
            } else if (position == planningTabId) {
                resourceId = R.string.tab_planning;
            } else if (position == favoritesTabId) {
                resourceId = R.string.tab_favorites;
            } else {
                throw new IllegalArgumentException("No icon id for the given tab id");
            }

            return getString(resourceId).toUpperCase();
        }

        return "";
    }

    /**
     * Shows the AdMob banner view and requests one ad. The listener below hides or shows the view
     * and tells the play fragment, on phones, whether to make room for it.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void initAdMob() {
        // Ads are requested only when no house banners are loaded and an AdMob id is configured;
        // hasAdMobId checks only that id.
        if (!hasRotatingBanners("initAdMob") && hasAdMobId()) {
            // Tablets (isTablet reads the isTablet resource) are locked to portrait while ads
            // are used.
            if (isTablet()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // The completion callback is empty; the ad request further down is issued without
            // waiting for initialization to finish.
            com.google.android.gms.ads.MobileAds.initialize(this, new com.google.android.gms.ads.initialization.OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(com.google.android.gms.ads.initialization.InitializationStatus initializationStatus) {
                }
            });

            adView = findViewById(R.id.adView);
            adView.setVisibility(View.VISIBLE);

            adView.setAdListener(new com.google.android.gms.ads.AdListener() {
                // Ad failed to load
                @Override
                public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError error) {
                    // On failure the view is hidden and, except on tablets, the play fragment is
                    // told the banner height is 0.
                    super.onAdFailedToLoad(error);
                    Log.d(TAG, "initAdMob onAdFailedToLoad ");
                    adView.setVisibility(View.GONE);
                    adLoaded = false;
                    if (!isTablet()) {
                        final PlayFragment playFragment =
                                (PlayFragment) MainActivity.this.getFragmentAt(playTabId);
                        if (playFragment != null)
                            playFragment.resizeLogoForBanner(0);
                    }
                }

                // Ad loaded
                @Override
                public void onAdLoaded() {
                    // On success, phones that are not televisions restore the play fragment's
                    // default logo size.
                    super.onAdLoaded();
                    Log.d(TAG, "initAdMob onAdLoaded");
                    adView.setVisibility(View.VISIBLE);
                    adLoaded = true;
                    if (!isTablet() && !MainActivity.isTelevision()) {
                        final PlayFragment playFragment =
                                (PlayFragment) MainActivity.this.getFragmentAt(MainActivity.playTabId);
                        if (playFragment != null)
                            playFragment.resizeLogoDefault();
                    }
                }
            });

            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * Parses each configured colour string with Color.parseColor, which throws
     * IllegalArgumentException on a malformed value; the exception propagates out of onCreate.
     * Derived colours come from ImageUtils.manipulateColor with factor 0.8 for the status bar from
     * the toolbar colour, 1.25 and 2.0 for the accent variants, and 2 for the volume icon.
     */
    private void applyThemeColors() {
        AppSettings settings = config.getSettings();

        toolbarColor = Color.parseColor(settings.toolbarColor);
        statusBarColor = ImageUtils.manipulateColor(toolbarColor, 0.8f);

        titleColor = Color.parseColor(settings.titleColor);

        navColor = Color.parseColor(settings.navColor);

        tabTextColor = Color.parseColor(settings.tabTextColor);

        tabSelectedColor = Color.parseColor(settings.tabSelectedColor);

        tabBarColor = Color.parseColor(settings.tabBarColor);

        selectedIconColor = Color.parseColor(settings.selectedIconColor);

        playBarColor = Color.parseColor(settings.playBarColor);

        iconColor = Color.parseColor(settings.iconColor);

        meterBarColor = Color.parseColor(settings.meterBarColor);

        meterTintColor = Color.parseColor(settings.meterTintColor);

        accentColor = Color.parseColor(settings.accentColor);
        accentBrightColor = ImageUtils.manipulateColor(accentColor, 1.25f);
        accentDarkColor = ImageUtils.manipulateColor(accentColor, 2.0f);

        tvTabBarColor = Color.parseColor(settings.tvTabBarColor);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The status bar icon style needs API 23; "light" in any letter case counts as light.
            setLightStatusBar(this, settings.statusBarStyle.toLowerCase().equals("light"));
        }

        volumeIconBaseColor = Color.parseColor(settings.volumeIconColor);
        volumeIconColor = ImageUtils.manipulateColor(volumeIconBaseColor, 2f);

        // "#000000" leaves backgroundColor at its previous value, 0 on first start, instead of
        // storing opaque black.
        if (!settings.backgroundColor.equals("#000000"))
            backgroundColor = Color.parseColor(settings.backgroundColor);
    }

    /**
     * Slides the play bar back to offset 0 and makes it visible when the slide starts; meanwhile
     * the meter is pushed down by its own height and returned when the slide ends. Nothing happens
     * while video is shown.
     */
    private void animatePlayBarIn() {
        if (PlayFragment.getVideoFlag())
            return;

        playBar.animate()
                .translationY(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        meterLayout.animate().translationY(0);
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        meterLayout.animate().translationY(meterLayout.getHeight());
                        playBar.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Creates the session once with the package name as its tag, routes transport controls to
     * MediaSessionCallback, declares that it handles media buttons and transport controls, and
     * activates it.
     */
    private void initMediaSession() {
        if (mediaSession == null) {
            mediaSession = new MediaSessionCompat(this, getPackageName());
            mediaSession.setCallback(new MediaSessionCallback());
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setActive(true);
        }
    }

    /**
     * JSONObject.optBoolean returns false when the key is missing or cannot be read as a boolean,
     * so both flags default to off.
     */
    static public Boolean isTwoColumnVersion() {
        return RadioTelveniaApplication.getRadioResult().settings.getJson().optBoolean("IsTwoColumn");
    }

    static public Boolean isNewsPagerEnabled() {
        return RadioTelveniaApplication.getRadioResult().settings.getJson().optBoolean("IsNewsPager");
    }

    static public Boolean isFeatureDisabled() {
        return false;
    }

    /**
     * Each version check compares against a fresh getAppVersionType() result, so it reflects the
     * config loaded at the time of the call.
     */
    static public Boolean isBasicVersion() {
        return getAppVersionType().equals("basic");
    }

    static public Boolean isChartMediaVersion() {
        return getAppVersionType().equals("chart_3nd_media");
    }

    static public Boolean isMenuChartVersion() {
        return getAppVersionType().equals("menu_chart");
    }

    /**
     * Dashboard layout types 1, 2, 3 and 5 start on the menu tab instead of the play tab.
     */
    static public Boolean isDashboardLayout() {
        int layoutType = RadioTelveniaApplication.getRadioResult().getSettings().dashboardLayoutType;
        return layoutType == 1 ||
                layoutType == 2 ||
                layoutType == 3 ||
                layoutType == 5;
    }

    static public Boolean isVideoVersion() {
        return getAppVersionType().equals("kisskiss");
    }

    static public Boolean isVideoPlanningVersion() {
        return getAppVersionType().equals("kisskiss_");
    }

    static public Boolean isMediaVersion() {
        return getAppVersionType().equals("media");
    }

    static public Boolean isMenuThirdChartVersion() {
        return getAppVersionType().equals("menu_3nd_chart");
    }

    static public Boolean isMenuThirdMediaVersion() {
        return getAppVersionType().equals("menu_3nd_media");
    }

    static public Boolean isMenuVersion() {
        return getAppVersionType().equals("menu");
    }

    /**
     * True when configureTabs has given the video tab a position; among its branches only the
     * video and video-planning layouts do.
     */
    static public Boolean hasVideoTab() {
        return videoTabId != -1;
    }

    /**
     * True while onKeyDown moves a volume slider.
     */
    public static Boolean isVolumeFromKeys() {
        return volumeFromKeys;
    }

    static public Boolean isPodcastVersion() {
        return getAppVersionType().equals("podcast");
    }

    /**
     * Computed once from the application context's UiModeManager and cached in tvModeCache; later
     * UI mode changes are not seen.
     */
    public static Boolean isTelevision() {
        if (tvModeCache == null) {
            tvModeCache = ((UiModeManager) RadioTelveniaApplication.getAppContext()
                    .getSystemService(UI_MODE_SERVICE)).getCurrentModeType()
                    == Configuration.UI_MODE_TYPE_TELEVISION;
        }
        return tvModeCache;
    }

    /**
     * Opens the play bar's volume slider in place of the info area and starts one background
     * thread that closes it 3 s after the last change. When the slider is already open, forceHide
     * true closes it at once, which makes the volume button a toggle, while false, used by the
     * volume keys, only updates the slider and leaves the running timer in charge.
     */
    private void showVolumeBar(Boolean forceHide) {
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(currentVolume);

        if (volumeLayout.getVisibility() != View.VISIBLE) {
            volumeLayout.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.GONE);

            if (isTelevision())
                volumeSeekBar.requestFocus();
            lastVolumeTouch = SystemClock.uptimeMillis();

            // Only one hide thread runs; a thread that is still polling picks up the
            // lastVolumeTouch value set just above.
            if (hideThreadRunning)
                return;

            hideThreadRunning = true;

            // Hide the volume bar 3 seconds after the last volume change
            new Thread() {

                @Override
                public void run() {
                    try {
                        // Polls every 250 ms, so the slider closes between 3000 and about 3250 ms
                        // after the last touch. Example: opened at t = 0 and changed at t = 2000,
                        // it closes around t = 5000.
                        while (SystemClock.uptimeMillis() < lastVolumeTouch + 3000) {
                            Thread.sleep(250);
                        }
                        // View changes are posted back to the UI thread; on a television focus
                        // returns to the volume button.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                volumeLayout.setVisibility(View.GONE);
                                infoLayout.setVisibility(View.VISIBLE);

                                if (MainActivity.isTelevision())
                                    volumeButton.requestFocus();
                            }
                        });

                        hideThreadRunning = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        } else {
            if (forceHide) {
                volumeLayout.setVisibility(View.GONE);
                infoLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Slides the play bar down by twice its height and marks it GONE as the slide starts, returns
     * the meter to offset 0, and swaps the volume slider back for the info area.
     */
    private void hideVolumeBar() {
        playBar.animate()
                .translationY(playBar.getHeight() * 2)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        meterLayout.animate().translationY(0);
                        playBar.setVisibility(View.GONE);
                    }
                });
        volumeLayout.setVisibility(View.GONE);
        infoLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Sends local broadcasts to the Android Auto service: a cover update when any of the three
     * texts differs from the last values sent, and a state update when the playing or paused state
     * changes. The last-sent values are statics on MyAndroidAutoMusicService, so repeated calls
     * with the same values broadcast nothing; the three arguments must be non-null for the equals
     * calls.
     */
    private void notifyAndroidAutoState(String title, String subtitle, String album) {
        if (!title.equals(MyAndroidAutoMusicService.lastSentTitle) ||
                !subtitle.equals(MyAndroidAutoMusicService.lastSentSubtitle) ||
                !album.equals(MyAndroidAutoMusicService.lastSentAlbum)) {
            MyAndroidAutoMusicService.lastSentTitle = title;
            MyAndroidAutoMusicService.lastSentSubtitle = subtitle;
            MyAndroidAutoMusicService.lastSentAlbum = album;

            Intent intent = new Intent("AndroidAutoNotifyIntentFilter")
                    .setAction("AndroidAutoIntentActionUpdateCover");
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }

        // The BASS state is mapped onto PlaybackStateCompat values in the same variable: stopped
        // or paused become STATE_PAUSED, anything else STATE_PLAYING.
        int playerState = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
        if (playerState == BASS.BASS_ACTIVE_STOPPED || playerState == BASS.BASS_ACTIVE_PAUSED) {
            playerState = PlaybackStateCompat.STATE_PAUSED;
        } else {
            playerState = PlaybackStateCompat.STATE_PLAYING;
        }
        // lastSentState holds the last state sent, so a state broadcast goes out only on a change.
        if (playerState != MyAndroidAutoMusicService.lastSentState) {
            MyAndroidAutoMusicService.lastSentState = playerState;

            Intent intent = new Intent("AndroidAutoNotifyIntentFilter")
                    .setAction("AndroidAutoIntentActionUpdateState");
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }
    }

    /**
     * Rebuilds the session metadata only when title, artist or album changed, then always forwards
     * progress to updatePlaybackState. Podcasts get a duration and an icon URI, coverUrl or
     * imageUrl when coverUrl is empty, and progress is replaced by the stream position; radio gets
     * album art, preferring the cover bitmap over the default logo.
     */
    private void updateMediaMetadata(String artist, String album, String title, long duration, long progress, long bufferedProgress) {
        if (!title.equals(songTitle) || !artist.equals(songArtist) ||
                !album.equals(songAlbum)) {
            songArtist = artist;
            songTitle = title;
            songAlbum = album;
            MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, songArtist)
                    .putString(MediaMetadata.METADATA_KEY_TITLE, songTitle)
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, songAlbum);
            // RadioTelveniaApplication.playingPodcast and its coverUrl are dereferenced here, so
            // both must be non-null whenever PlayFragment.isPodcast() is true.
            if (PlayFragment.isPodcast()) {
                metadataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION,
                        getDurationMs())
                        .putString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI,
                                !RadioTelveniaApplication.playingPodcast.coverUrl.equals("") ?
                                        RadioTelveniaApplication.playingPodcast.coverUrl :
                                        RadioTelveniaApplication.playingPodcast.imageUrl);
                progress = getPositionMs();
            } else if (PlayFragment.defaultLogoBitmap != null || PlayFragment.coverBitmap != null) {
                metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, PlayFragment.coverBitmap != null ?
                        PlayFragment.coverBitmap : PlayFragment.defaultLogoBitmap);
            }

            // The framework metadata is converted to the compat type because the session is a
            // MediaSessionCompat.
            mediaSession.setMetadata(MediaMetadataCompat.fromMediaMetadata(metadataBuilder.build()));
        }
        updatePlaybackState(progress);
    }

    /**
     * Sets the toolbar title for a pager position. Play and video tabs show the current programme
     * title, falling back to the radio name when it is null or empty; the menu tab shows the radio
     * name in dashboard layouts. Favorites uses tab_user_name only when notifications and
     * favorites are both enabled. A position that matches no tab sets an empty title.
     */
    private void updateTabTitle(int position) {
        String tabTitle = "";
        int resourceId;
        if (position == menuTabId) {
            if (MainActivity.isDashboardLayout())
                tabTitle = RadioTelveniaApplication.getRadioResult().getRadioName();
            else {
                resourceId = R.string.tab_menu_name;
                tabTitle = getString(resourceId);
            }
        } else if (position == mediaTabId) {
            resourceId = R.string.tab_media_name;
            tabTitle = getString(resourceId);
        } else if (position == playTabId) {
            if ((PlayFragment.programTitle != null && !PlayFragment.programTitle.equals(""))) {
                tabTitle = PlayFragment.programTitle;
            } else {
                tabTitle = config.getRadioName();
            }
        } else if (position == videoTabId) {
            if ((PlayFragment.programTitle != null && !PlayFragment.programTitle.equals(""))) {
                tabTitle = PlayFragment.programTitle;
            } else {
                tabTitle = config.getRadioName();
            }
        } else if (position == chartTabId) {
            resourceId = R.string.tab_chart_name;
            tabTitle = getString(resourceId);
        } else if (position == planningTabId) {
            resourceId = R.string.tab_planing_name;
            tabTitle = getString(resourceId);
        } else if (position == favoritesTabId) {
            if (config.isNotificationEnabled() && config.isFavoritesEnabled())
                resourceId = R.string.tab_user_name;
            else
                resourceId = R.string.tab1_name;
            tabTitle = getString(resourceId);
        } else if (position == podcastTabId) {
            resourceId = R.string.tab_podcast_name;
            tabTitle = getString(resourceId);
        }

        titleView.setText(tabTitle);
    }

    /**
     * The adapter reads the static tab ids whenever the pager asks it, so configureTabs must run
     * before the pager receives this adapter.
     */
    private void initPagerAdapter() {
        pagerAdapter = new SectionPagerAdapter(
                getSupportFragmentManager());
    }

    /**
     * Tints only the indeterminate drawable; SRC_IN keeps the drawable's shape and alpha while
     * replacing its colour.
     */
    public static void setProgressBarColor(ProgressBar progressBar, int color) {
        progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    // A light style clears the light status bar flag, otherwise it is set
    private static final void setLightStatusBar(Activity activity, boolean light) {
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        activity.getWindow().getDecorView().setSystemUiVisibility(light ?
                flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * Maps pager positions to fragments through the static tab ids and remembers the page set as
     * primary, which getCurrentFragment and handleBack use.
     */
    class SectionPagerAdapter extends FragmentPagerAdapter {
        private Fragment currentFragment;

        SectionPagerAdapter(androidx.fragment.app.FragmentManager fm) {
            super(fm);
        }

        // Page count
        @Override
        public int getCount() {
            // favoritesTabId is the highest id, so this counts every page. Example: in the menu
            // version (menu 0, play 1, favorites 2) there are 3 pages.
            return favoritesTabId + 1;
        }

        // Pages are always recreated when the data set changes
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        // Page title
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are empty here; refreshTabs sets tab labels and icons directly on the
            // TabLayout.
            return "";
        }

        // Keeps track of the page currently shown
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Only the stored reference changes here; the base class call still runs so the
            // adapter keeps its own primary-fragment handling.
            if (getCurrentFragment() != object)
                currentFragment = (Fragment) object;
            super.setPrimaryItem(container, position, object);
        }

        // Instantiates the fragment for the given page
        @Override
        public Fragment getItem(int position) {
            // Positions are checked against the tab ids in this order. The video tab reuses
            // PlayFragment, created with the videoTabId argument, and a position matching no id
            // gets a numbered PlaceholderFragment with position + 1.
            if (position == menuTabId)
                return MenuWrapperFragment.newInstance();

            if (position == podcastTabId)
                return PodcastWrapperFragment.newInstance();
            else if (position == mediaTabId)
                return MediaWrapperFragment.newInstance();
            else if (position == playTabId)
                return PlayFragment.newInstance();
            else if (position == videoTabId)
                return PlayFragment.newInstance(videoTabId);
            else if (position == chartTabId)
                return ChartDetailFragment.newInstance();
            else if (position == planningTabId)
                return PlanningFragment.newInstance();
            else if (position == favoritesTabId)
                return ProfileFragment.newInstance();
            // Return a PlaceholderFragment (defined as a static inner class below).
            return PlaceholderFragment.newInstance(position + 1);
        }

        Fragment getCurrentFragment() {
            return currentFragment;
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        // Creates the fragment view
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.place_holder_fragment_main, container, false);
            if (getArguments() != null) {
                TextView textView = rootView.findViewById(R.id.section_label);
                // section_format receives the 1-based section number stored by newInstance.
                textView.setText(getString(R.string.section_format,
                        getArguments().getInt(ARG_SECTION_NUMBER)));
            }
            return rootView;
        }
    }

    @Override
    public int getSelectedTab() {
        return viewPager.getCurrentItem();
    }

    /**
     * Shows the house banner view and starts a worker thread that loads each banner into it in
     * turn. Each is held for its own duration in seconds, or the configured bannerDelay when its
     * duration is 0.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    public void startBannerTurnover() {
        // hasRotatingBanners only reports whether bannerList has entries. With none, there is
        // nothing to rotate.
        if (!hasRotatingBanners("startBannerTurnover"))
            return;

        // Tablets are locked to portrait while banners are shown, as they are for ads.
        if (isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        final AppCompatImageView bannerImageView = findViewById(R.id.banner_imageview);

        if (isTelevision() || isTablet())
            bannerImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        bannerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioTelveniaApplication.logFirebaseEvent("BANNER_open_link");
                openLink(bannerLink);
            }
        });

        // bannerHeight is set in initScreenAndBanners before the feed is requested, so it is in
        // place when this runs.
        bannerImageView.getLayoutParams().height = bannerHeight;

        // Picasso calls the target on the main thread; a failed load leaves the previous image and
        // link in place.
        final Target target = new Target() {
            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }

            // Bitmap loaded
            @Override
            public void onBitmapLoaded(Bitmap bitmap, com.squareup.picasso.Picasso.LoadedFrom from) {
                bannerImageView.setImageBitmap(bitmap);
                // bannerLink takes the staged link only once an image has loaded. Before the first
                // load it is null, and openLink ignores a null link.
                bannerLink = pendingBannerLink;
            }
        };

        // Visibility and the logo resize run on the UI thread; on phones that are not televisions
        // the play fragment returns to its default logo size.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                bannerImageView.setVisibility(View.VISIBLE);

                if (!isTablet() && !isTelevision()) {
                    final PlayFragment playFragment =
                            (PlayFragment) getFragmentAt(playTabId);
                    if (playFragment != null)
                        playFragment.resizeLogoDefault();
                }
            }
        });

        // Read once, so the fallback duration stays fixed for the life of this rotation thread.
        final Integer bannerDelay = RadioTelveniaApplication.getRadioResult().getBannerDelay();

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                if (!bannerLock.tryLock()) {
                    // Lock already acquired elsewhere: give up
                    return;
                }

                try {
                    // Cycle through the banners; a single banner is shown only once
                    bannerLoop:
                    while (true) {
                        // Each pass starts again at index 0; loads are posted to the UI thread and
                        // the worker sleeps between them. Example: durations 0 and 5 with
                        // bannerDelay 8 show the first banner 8 s and the second 5 s, then repeat.
                        int index = 0;
                        do {
                            final int currentIndex = index;
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    pendingBannerLink = bannerList.get(currentIndex).link;
                                    com.squareup.picasso.Picasso.with(MainActivity.this)
                                            .load(bannerList.get(currentIndex).imageUrl).into(target);
                                }
                            });

                            try {
                                // Durations are in seconds: 8 becomes 1000 × 8 = 8000 ms. An
                                // interrupt only ends this wait early and the loop goes on.
                                Thread.sleep(1000 * (bannerList.get(index).duration == 0 ?
                                        bannerDelay : bannerList.get(index).duration));
                            } catch (InterruptedException ex) {
                                Log.e(TAG, ex.toString());
                            }

                            index++;
                            // With one banner the loop ends after its first showing and the lock
                            // is released. With more it starts again from index 0 and keeps
                            // bannerLock, so later calls to startBannerTurnover return at tryLock.
                            if (bannerList.size() <= 1) {
                                break bannerLoop;
                            }
                        } while (index < bannerList.size());
                    }
                } finally {
                    bannerLock.unlock();
                }
            }
        };

        new Thread(runnable).start();
    }

    /**
     * Calls the adapter's notifyDataSetChanged(), then recolours the tabs for the current position.
     */
    @Override
    public void reloadPages() {
        final androidx.viewpager.widget.PagerAdapter adapter =
                viewPager.getAdapter();
        // Throws NullPointerException when the pager has no adapter, which onCreate attaches.
        Objects.requireNonNull(adapter);
        adapter.notifyDataSetChanged();

        refreshTabs(viewPager.getCurrentItem());
    }

    /**
     * Builds the playback notification in channel "569". Tapping it opens
     * NotificationPlayerActivity, and each button sends its own action to
     * NotificationIntentService. The buttons reflect the current state: whether currentSong is a
     * favorite, whether the BASS stream is active, and whether currentVolume is 0 or less.
     */
    @Override
    public Notification buildNotification() {
        Intent notificationIntent = new Intent(getApplicationContext(), NotificationPlayerActivity.class);
        // Every PendingIntent here carries FLAG_IMMUTABLE; the content and favorite intents also
        // use FLAG_UPDATE_CURRENT, so their extras are replaced when reissued.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // All service PendingIntents use request code 0 and stay distinct because their actions
        // differ, and the action takes part in PendingIntent matching.
        Intent intentFavorite = new Intent(this, NotificationIntentService.class);
        intentFavorite.setAction("com.telvenia.teleromauno.favorite");
        intentFavorite.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
        PendingIntent pendingIntentFavorite = PendingIntent.getService(this, 0,
                intentFavorite, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent intentPlay = new Intent(this, NotificationIntentService.class);
        intentPlay.setAction("com.telvenia.teleromauno.play");
        intentPlay.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
        PendingIntent pendingIntentPlay = PendingIntent.getService(this, 0,
                intentPlay, PendingIntent.FLAG_IMMUTABLE);

        Intent intentVolume = new Intent(this, NotificationIntentService.class);
        intentVolume.setAction("com.telvenia.teleromauno.volume");
        intentVolume.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
        PendingIntent pendingIntentVolume = PendingIntent.getService(this, 0,
                intentVolume, PendingIntent.FLAG_IMMUTABLE);

        Intent intentPrevious = new Intent(this, NotificationIntentService.class);
        intentPrevious.setAction("com.telvenia.teleromauno.prev");
        intentPrevious.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
        PendingIntent pendingIntentPrevious = PendingIntent.getService(this, 0,
                intentPrevious, PendingIntent.FLAG_IMMUTABLE);

        Intent intentNext = new Intent(this, NotificationIntentService.class);
        intentNext.setAction("com.telvenia.teleromauno.next");
        intentNext.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
        PendingIntent pendingIntentNext = PendingIntent.getService(this, 0,
                intentNext, PendingIntent.FLAG_IMMUTABLE);

        // Favorite button
        int favoriteIconId;
        String favoriteText;

        if (PlayFragment.currentSong != null && PlayFragment.currentSong.isFavorite()) {
            favoriteIconId = R.drawable.ic_ms_heart_filled;
            favoriteText = "REMOVE";
        } else {
            favoriteIconId = R.drawable.ic_ms_heart;
            favoriteText = "ADD";
        }

        // Play or pause button
        int playIconId;
        String playText;

        int playbackState = BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle());
        if (playbackState != BASS.BASS_ACTIVE_STOPPED && playbackState != BASS.BASS_ACTIVE_PAUSED) {
            playIconId = R.drawable.ic_if_notification_pause;
            playText = "STOP";
        } else {
            playIconId = R.drawable.ic_if_notification_play;
            playText = "PLAY";
        }

        int volumeButtonIconId;
        String volumeButtonText;

        // At or below 0 the button offers to turn the volume up; any audible level offers silence.
        if (currentVolume <= 0) {
            volumeButtonIconId = R.drawable.ic_volume_0_24dp;
            volumeButtonText = "VOLUME UP";
        } else {
            volumeButtonIconId = R.drawable.ic_volume_3_24dp;
            volumeButtonText = "SILENCE";
        }

        // A current song supplies title and artist; without one, the programme title and station
        // name are used.
        String notificationTitle = PlayFragment.currentSong != null ?
                PlayFragment.currentSong.title : PlayFragment.programTitle;
        String notificationBody = PlayFragment.currentSong != null ?
                PlayFragment.currentSong.artist : PlayFragment.stationName;

        // Cover art is preferred over the default logo; when both are null the notification has no
        // large icon.
        Bitmap notificationLogo = PlayFragment.coverBitmap != null ? PlayFragment.coverBitmap : PlayFragment.defaultLogoBitmap;

        // playActionIndex is the play button's position, the action the compact view shows. It is 1
        // for the favorite button, plus 1 more when the previous/play/next trio is added. For
        // example, with favorites on and three stations the notification has five buttons and
        // playActionIndex is 2.
        int playActionIndex;

        // The channel id must match the one created in createNotificationChannel.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder
                (this, "569");

        // Public visibility shows the full content on the lock screen.
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        notificationBuilder.setSmallIcon(R.drawable.ic_music_note_white_24dp);
        // Uses the parsed toolbar colour, so applyThemeColors must have run before the first
        // notification.
        notificationBuilder.setColor(toolbarColor);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setContentTitle(notificationTitle);
        notificationBuilder.setContentText(notificationBody);
        notificationBuilder.setLargeIcon(notificationLogo);

        // The favorite and volume buttons appear only when playingPodcast is null. The favorite
        // button also needs favorites enabled.
        if (RadioTelveniaApplication.playingPodcast == null &&
                RadioTelveniaApplication.getRadioResult().isFavoritesEnabled()) {
            notificationBuilder.addAction(favoriteIconId, favoriteText, pendingIntentFavorite);
            playActionIndex = 1;
        } else {
            playActionIndex = 0;
        }

        // With a single station and no playingPodcast, only play/pause is added; otherwise previous,
        // play/pause and next are added.
        if (RadioTelveniaApplication.playingPodcast == null &&
                RadioTelveniaApplication.getRadioResult().getAllChannels().size() <= 1) {
            notificationBuilder.addAction(playIconId, playText, pendingIntentPlay);
        } else {
            notificationBuilder.addAction(R.drawable.ic_skip_previous_32dp,
                    "PREV", pendingIntentPrevious);
            notificationBuilder.addAction(playIconId, playText, pendingIntentPlay);
            notificationBuilder.addAction(R.drawable.ic_skip_next_32dp,
                    "NEXT", pendingIntentNext);
            playActionIndex++;
        }

        // Volume is added after the play group, so it never moves playActionIndex.
        if (RadioTelveniaApplication.playingPodcast == null) {
            notificationBuilder.addAction(volumeButtonIconId, volumeButtonText, pendingIntentVolume);
        }

        // From API R the style gets only playActionIndex. From API M up to R it also receives
        // mediaSession.getSessionToken(). Below M no style is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Add a media style
            androidx.media.app.NotificationCompat.MediaStyle mediaStyle =
                    new androidx.media.app.NotificationCompat.MediaStyle();

            mediaStyle.setShowActionsInCompactView(playActionIndex);
            notificationBuilder.setStyle(mediaStyle);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            androidx.media.app.NotificationCompat.MediaStyle style =
                    new androidx.media.app.NotificationCompat.MediaStyle();
            style.setShowActionsInCompactView(playActionIndex);
            style.setMediaSession(mediaSession.getSessionToken());
            notificationBuilder.setStyle(style);
        }

        Notification notification = notificationBuilder.build();

        // Make sure the notification is silent
        notification.defaults = 0;

        return notification;
    }

    @Override
    public void stopMeter() {
        // The meter thread reads this flag only every fifth 100 ms cycle, so it stops within about
        // half a second and then resets both bars to 0.
        meterStopped = true;
    }

    @Override
    public void refreshFavorites() {
        // Looked up by tag in the activity's manager; nothing happens when the favorites fragment
        // is not attached.
        final FavoriteFragment favoriteFragment =
                (FavoriteFragment) getSupportFragmentManager()
                        .findFragmentByTag(FavoriteFragment.FRAGMENT_TAG);
        if (favoriteFragment != null)
            favoriteFragment.refresh();
    }

    /**
     * Any non-null id counts as configured; its content is not checked.
     */
    @Override
    public Boolean hasAdMobId() {
        return RadioTelveniaApplication.getRadioResult().getAdMobId() != null;
    }

    /**
     * A null detailEnabled counts as enabled, and entries titled exactly "Podcast" open no detail.
     * The detail opens as an overlay through showFragment, without a back stack entry.
     */
    @Override
    public void showRecordDetail(ChartEntry track, Boolean isWebRadio) {
        if ((track.detailEnabled == null || track.detailEnabled)
                && !track.title.equals("Podcast")) {
            showFragment(RecordDetailFragment.newInstance(track, isWebRadio));
        }
    }

    @Override
    public MediaHelper getMediaHelper() {
        return mediaHelper;
    }

    /**
     * No back stack entry is added, so back leaves such an overlay through handleBack's count
     * check instead of a pop, unless other entries were added with replaceFragment(..., true).
     */
    @Override
    public void showFragment(Fragment fragment) {
        replaceFragment(fragment, false);
    }

    /**
     * Asks before deleting; only the OK button looks up the favorites fragment by tag, at the time
     * of the click, and passes it the view holder.
     */
    @Override
    public void confirmDeleteSong(RecyclerView.ViewHolder holder) {
        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder =
                new androidx.appcompat.app.AlertDialog.Builder(this);
        alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
        alertDialogBuilder.setTitle(R.string.app_name);
        alertDialogBuilder.setMessage(getString(R.string.delete_song_dialog_msg));
        alertDialogBuilder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) {
                        ((FavoriteFragment) getSupportFragmentManager()
                                .findFragmentByTag(FavoriteFragment.FRAGMENT_TAG))
                                .deleteSong(holder);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .create().show();
    }

    /**
     * The page last passed to setPrimaryItem; null until the pager has chosen one.
     */
    public Fragment getCurrentFragment() {
        return ((SectionPagerAdapter) pagerAdapter).getCurrentFragment();
    }

    /**
     * Seconds are multiplied before truncation, so 125.9 s becomes 125900 ms. Outside
     * podcast mode the duration is 0.
     */
    public long getDurationMs() {
        if (PlayFragment.isPodcast()) {
            long lengthBytes = BASS.BASS_ChannelGetLength(PlayFragment.getStreamHandle(),
                    BASS.BASS_POS_BYTE);
            double lengthSeconds = BASS.BASS_ChannelBytes2Seconds(PlayFragment.getStreamHandle(),
                    lengthBytes);
            return (long) (lengthSeconds * 1000L);
        }
        return 0L;
    }

    /**
     * Uses the same byte to seconds to milliseconds conversion as getDurationMs: 42.5 s becomes
     * 42500 ms. Outside podcast mode it returns -1, the same progress notifyBluetoothMetadata
     * passes for radio.
     */
    public long getPositionMs() {
        if (PlayFragment.isPodcast()) {
            long posBytes = BASS.BASS_ChannelGetPosition(PlayFragment.getStreamHandle(),
                    BASS.BASS_POS_BYTE);
            double posSeconds = BASS.BASS_ChannelBytes2Seconds(PlayFragment.getStreamHandle(),
                    posBytes);
            return (long) (posSeconds * 1000);
        }
        return -1L;
    }

    /**
     * Shows fragment in the overlay container in place of the pager. When the overlay is hidden,
     * any fragment left in it is removed first and the containers swap; when the overlay already
     * shows a fragment of the same class, the call does nothing. The tag is the class's simple
     * name, and the back button becomes visible.
     */
    @Override
    public void replaceFragment(Fragment fragment, Boolean addToBackStack) {
        androidx.fragment.app.FragmentManager fragmentManager =
                getSupportFragmentManager();

        // Find existing fragment
        Fragment existingFragment =
                fragmentManager.findFragmentById(R.id.main_anchor_point);
        if (anchorLayout.getVisibility() != View.VISIBLE) {
            if (existingFragment != null) {
                // Remove existing fragment
                androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.remove(existingFragment);
                fragmentTransaction.commit();
            }
            viewPager.setVisibility(View.GONE);
            anchorLayout.setVisibility(View.VISIBLE);
        } else if (existingFragment != null &&
                existingFragment.getClass().equals(fragment.getClass())) {
            return;
        }

        backButton.setVisibility(View.VISIBLE);

        String fragmentTag = fragment.getClass().getSimpleName();

        androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_top,
                R.anim.slide_out_bottom);
        fragmentTransaction.replace(R.id.main_anchor_point, fragment, fragmentTag);
        if (addToBackStack)
            fragmentTransaction.addToBackStack(fragmentTag);
        fragmentTransaction.commit();

        // Overlays bring the play bar in, as selecting a non-play tab does.
        animatePlayBarIn();
    }

    /**
     * Starts the level meter on a worker thread when the meter preference is on; isMeterEnabled
     * reads it. Clearing meterStopped lets a new loop run after onPause ended the last one.
     */
    @Override
    public void startMeter() {
        if (!isMeterEnabled())
            return;

        meterStopped = false;

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                try {
                    // Waits 100 ms before trying meterLock; if another meter loop still holds it,
                    // this one returns and no new loop starts.
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    Log.e(TAG, ex.toString());
                }

                if (!meterLock.tryLock()) {
                    // Lock already acquired elsewhere: give up
                    return;
                }

                try {

                    //wait to show meter
                    int tries = 0;
                    // Waits up to 20 × 250 ms = 5 s for the stream to play. After that the loop
                    // starts anyway and, if the stream is still not playing, ends at its first
                    // check five cycles later.
                    while (tries < 20 && BASS.BASS_ChannelIsActive(PlayFragment.getStreamHandle()) != BASS.BASS_ACTIVE_PLAYING) {
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException ex) {
                            Log.e(TAG, ex.toString());
                        }
                        tries++;
                    }

                    // The handle is read once; if the stream handle changes, this loop keeps
                    // reading the old one until that one is no longer playing.
                    int handle = PlayFragment.getStreamHandle();

                    leftMeter = findViewById(R.id.db_level_progress_bar_left);
                    leftMeter.setMax(1000);
                    rightMeter = findViewById(R.id.db_level_progress_bar_right);
                    rightMeter.setMax(1000);

                    double i = 0;

                    while (true) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ex) {
                            Log.e(TAG, ex.toString());
                        }
                        float[] level = new float[2];
                        // Each level is 0 to 1 per channel, measured over a 0.02 s window; × 1000
                        // maps it onto the bars' 0 to 1000 range. Example: a level of 0.35 gives
                        // progress 350.
                        BASS.BASS_ChannelGetLevelEx(handle, level, 0.02f, BASS.BASS_LEVEL_STEREO);
                        leftMeter.setProgress((int) (level[0] * 1000));
                        rightMeter.setProgress((int) (level[1] * 1000));

                        i++;
                        // only checking every 5th cycle whether the meter has to stop
                        if (i % 5 == 0 &&
                                (BASS.BASS_ChannelIsActive(handle) != BASS.BASS_ACTIVE_PLAYING || meterStopped))
                            break;
                    }

                    // Both bars are cleared whenever the loop ends, whether through pause, stop or
                    // stopMeter.
                    leftMeter.setProgress(0);
                    rightMeter.setProgress(0);
                } finally {
                    meterLock.unlock();
                }
            }
        };

        new Thread(runnable).start();
    }

    /**
     * Defaults to true when the preference has never been written.
     */
    @Override
    public Boolean isAutoplayEnabled() {
        return prefs.getBoolean(getString(R.string.sp_key_settings_autoplay),
                defaultTrue);
    }

    /**
     * Refreshes every playback surface at once: it reposts the notification under id 569, parsed
     * from the same string as the channel id, then sends song data to Android Auto when the device
     * is in car mode, or to the media session otherwise. It does nothing when notifications are
     * disabled or video is shown.
     */
    @Override
    public void refreshMediaSession() {
        if (config.isNotificationEnabled() && !PlayFragment.getVideoFlag()) {
            Notification notification = buildNotification();
            notificationManager.notify(Integer.valueOf("569"), notification);

            final String notificationTitle = PlayFragment.currentSong != null ?
                    PlayFragment.currentSong.title : PlayFragment.programTitle;
            final String notificationBody = PlayFragment.currentSong != null ?
                    PlayFragment.currentSong.artist : PlayFragment.stationName;
            // The album slot carries the programme title when it is non-empty, otherwise the radio
            // name.
            final String stationName = !PlayFragment.programTitle.equals("") ? PlayFragment.programTitle :
                    RadioTelveniaApplication.getRadioResult().getRadioName();

            if (MyAndroidAutoMusicService.isRunningInCarMode(this)) {
                Log.d(TAG, "IsCarUiMode 6a true");
                // For Android Auto the artist is passed as the title and the song title as the
                // subtitle.
                notifyAndroidAutoState(notificationBody, notificationTitle, stationName);
            } else {
                Log.d(TAG, "IsCarUiMode 6b false");
                notifyBluetoothMetadata(notificationTitle, notificationBody, stationName);
            }
        }
    }

    /**
     * Logging runs only when the fb_login_protocol_scheme string resource is non-empty. The logger
     * is created on first use, and each event gets a prefix: "startup completed" is sent as
     * "Android - startup completed".
     */
    @Override
    public void logFacebookEvent(String event) {
        if (!getString(R.string.fb_login_protocol_scheme).equals("")) {
            if (facebookLogger == null) {
                facebookLogger = com.facebook.appevents.AppEventsLogger
                        .newLogger(this, getString(R.string.facebook_app_id));
            }
            facebookLogger.logEvent("Android - " + event);
            Log.d(TAG, "fbLogAppEvent " + event);
        }
    }

    /**
     * Posts the switch to the main looper, so any thread may call this; the change happens after
     * the currently running main-thread work, for example after onCreate returns.
     */
    @Override
    public void setSelectedTab(int tab) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(tab);
            }
        });
    }

    /**
     * Assigns pager positions for the layout named by getAppVersionType: tabs the layout has get
     * consecutive positions from 0 with favorites last, the others -1. Example: "menu_3nd_chart"
     * gives menu 0, play 1, chart 2, favorites 3, so four pages. Any name without its own branch,
     * including "pro" and "", takes the final branch: menu, media, play, chart, favorites.
     */
    private void configureTabs() {
        if (isBasicVersion()) {
            menuTabId = -1;
            podcastTabId = -1;
            mediaTabId = -1;
            playTabId = 0;
            videoTabId = -1;
            chartTabId = -1;
            planningTabId = -1;
            favoritesTabId = 1;
        } else if (isMenuVersion()) {
            menuTabId = 0;
            podcastTabId = -1;
            mediaTabId = -1;
            playTabId = 1;
            videoTabId = -1;
            chartTabId = -1;
            planningTabId = -1;
            favoritesTabId = 2;
        } else if (isMenuChartVersion()) {
            menuTabId = -1;
            podcastTabId = -1;
            mediaTabId = -1;
            playTabId = 0;
            videoTabId = -1;
            chartTabId = 1;
            planningTabId = -1;
            favoritesTabId = 2;
        } else if (isMenuThirdChartVersion()) {
            menuTabId = 0;
            podcastTabId = -1;
            mediaTabId = -1;
            playTabId = 1;
            videoTabId = -1;
            chartTabId = 2;
            planningTabId = -1;
            favoritesTabId = 3;
        } else if (isMediaVersion()) {
            menuTabId = -1;
            podcastTabId = -1;
            mediaTabId = 0;
            playTabId = 1;
            videoTabId = -1;
            chartTabId = -1;
            planningTabId = -1;
            favoritesTabId = 2;
        } else if (isMenuThirdMediaVersion()) {
            menuTabId = 0;
            podcastTabId = -1;
            mediaTabId = 1;
            playTabId = 2;
            videoTabId = -1;
            chartTabId = -1;
            planningTabId = -1;
            favoritesTabId = 3;
        } else if (isChartMediaVersion()) {
            menuTabId = -1;
            podcastTabId = -1;
            mediaTabId = 0;
            playTabId = 1;
            videoTabId = -1;
            chartTabId = 2;
            planningTabId = -1;
            favoritesTabId = 3;
        } else if (isPodcastVersion()) {
            menuTabId = 0;
            podcastTabId = 1;
            mediaTabId = -1;
            playTabId = 2;
            videoTabId = -1;
            chartTabId = -1;
            favoritesTabId = 3;
        } else if (isVideoVersion()) {
            menuTabId = 0;
            podcastTabId = -1;
            mediaTabId = 1;
            playTabId = 2;
            videoTabId = 3;
            chartTabId = -1;
            planningTabId = -1;
            favoritesTabId = 4;
        } else if (isVideoPlanningVersion()) {
            menuTabId = 0;
            podcastTabId = -1;
            mediaTabId = -1;
            playTabId = 1;
            videoTabId = 2;
            chartTabId = -1;
            planningTabId = 3;
            favoritesTabId = 4;
        } else {
            menuTabId = 0;
            podcastTabId = -1;
            mediaTabId = 1;
            playTabId = 2;
            videoTabId = -1;
            chartTabId = 3;
            planningTabId = -1;
            favoritesTabId = 4;
        }
    }

    /**
     * The first pass highlights position 0; the tab switch that onCreate posts right after
     * recolours the tabs through the selection listener.
     */
    private void setupTabs() {
        refreshTabs(0);
    }

    /**
     * Sets icons, labels and tints for every tab, highlights selectedTab, then updates the title.
     * It is called again from reloadPages, so the selection listener is added only on the first
     * call.
     */
    private void refreshTabs(final int selectedTab) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            int iconId = getTabIcon(i);

            // -1 leaves the tab's icon as it is.
            if (iconId != -1)
                tabLayout.getTabAt(i).setIcon(
                        iconId);

            tabLayout.getTabAt(i).setText(getTabTitle(i));

            // A NullPointerException while tinting is logged and the loop moves on to the next
            // tab.
            try {
                if (tabLayout.getTabAt(i).getIcon() != null) {
                    if (i == selectedTab) {
                        tabLayout.getTabAt(i).getIcon().setColorFilter(isVideoVersion() ?
                                        MainActivity.tvTabBarColor : MainActivity.selectedIconColor,
                                PorterDuff.Mode.SRC_IN);
                    } else {
                        tabLayout.getTabAt(i).getIcon().setColorFilter(isVideoVersion() ?
                                        androidx.core.content.ContextCompat.getColor(this, R.color.colorPrimaryDark) :
                                        androidx.core.content.ContextCompat.getColor(this, R.color.light_grey),
                                PorterDuff.Mode.SRC_IN);
                    }
                }
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }

        // The play bar is hidden on the play tab and on every tab when notifications are disabled;
        // it is never made visible here.
        if (selectedTab == playTabId || !config.isNotificationEnabled())
            playBar.setVisibility(View.GONE);

        updateTabTitle(selectedTab);

        if (!tabsInitialized) {
            tabsInitialized = true;

            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                // Tab reselected
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    // Reselection runs the full selection logic, so tapping the current list tab
                    // again takes it back to its root.
                    onTabSelected(tab);
                }

                // Tab selected
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Selecting any tab closes an open overlay and returns to the pager.
                    if (viewPager.getVisibility() == View.GONE) {
                        viewPager.setVisibility(View.VISIBLE);
                        anchorLayout.setVisibility(View.GONE);
                        backButton.setVisibility(View.GONE);
                    }

                    if (tab.getIcon() != null) {
                        try {
                            tab.getIcon().setColorFilter(isVideoVersion() ?
                                    MainActivity.tvTabBarColor : MainActivity.selectedIconColor,
                                    PorterDuff.Mode.SRC_IN);
                        } catch (NullPointerException e) {
                            Log.e(TAG, e.toString());
                        }
                    }

                    // Play and video tabs hide the play bar and volume slider; every other tab
                    // slides the play bar in.
                    if (tab.getPosition() == playTabId || tab.getPosition() == videoTabId) {
                        hideVolumeBar();
                    } else {
                        animatePlayBarIn();
                    }

                    // Menu, media and chart tabs are taken back to the first entry of their child
                    // stack unless a root list fragment is already showing; the podcast tab is not
                    // reset here.
                    if (tab.getPosition() == menuTabId
                            || tab.getPosition() == mediaTabId
                            || tab.getPosition() == chartTabId) {
                        int fragmentId = -1;

                        if (tab.getPosition() == menuTabId) {
                            fragmentId = R.id.menu_wrapper_anchor;
                        } else if (tab.getPosition() == mediaTabId) {
                            fragmentId = R.id.media_wrapper_anchor;
                        } else if (tab.getPosition() == chartTabId) {
                            fragmentId = R.id.chart_wrapper_anchor;
                        }

                        // Display the list again when tapping on a tab
                        androidx.fragment.app.FragmentManager fragmentManager =
                                getCurrentFragment().getChildFragmentManager();
                        Fragment fragment = fragmentManager.findFragmentById(fragmentId);
                        if (fragment != null && !(fragment instanceof MenuFragment2)
                                && !(fragment instanceof MediaListFragment)
                                && !(fragment instanceof PodcastCategoryFragment2)) {
                            // Calls popBackStackImmediate backStackCount - 1 times, leaving the
                            // first entry. For example, a count of 4 gives three calls.
                            int backStackCount = fragmentManager.getBackStackEntryCount();
                            if (backStackCount > 1) {
                                for (int i = 1; i < backStackCount; i++) {
                                    fragmentManager.popBackStackImmediate();
                                }
                            }
                        }
                    }

                    updateTabTitle(tab.getPosition());
                }

                // Tab unselected
                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    // Deselected icons turn light grey, or colorPrimaryDark in the video version;
                    // the colours are looked up through the application context.
                    if (tab.getIcon() != null) {
                        try {
                            tab.getIcon().setColorFilter(isVideoVersion() ?
                                            androidx.core.content.ContextCompat.getColor(RadioTelveniaApplication.getAppContext()
                                                    , R.color.colorPrimaryDark) :
                                            androidx.core.content.ContextCompat.getColor(RadioTelveniaApplication.getAppContext()
                                                    , R.color.light_grey),
                                    PorterDuff.Mode.SRC_IN);
                        } catch (NullPointerException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                }
            });
        }
    }

    /**
     * FragmentPagerAdapter tags each page "android:switcher:<pager id>:<item id>", and the item id
     * defaults to the position, so this finds a page by its position. It returns null for a page
     * not yet created; the offscreen limit set in onCreate keeps every page once built.
     */
    @Override
    public Fragment getFragmentAt(int position) {
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    /**
     * On a television: 5 grid columns, the TV tab bar replaces the tab layout, and swiping between
     * pages is turned off. Title mode 1 keeps the toolbar but hides its buttons; otherwise the
     * whole toolbar is hidden.
     */
    private void setupTvLayout() {
        if (isTelevision()) {
            RadioTelveniaApplication.logFirebaseEvent("ANDROID_TV_start");
            MainActivity.gridColumns = 5;
            if (RadioTelveniaApplication.getRadioResult().getSettings().titleMode == 1) {
                settingsButton.setVisibility(View.GONE);
                infoButton.setVisibility(View.GONE);
                freqButton.setVisibility(View.GONE);
            } else {
                toolbar.setVisibility(View.GONE);
            }
            tabLayout.setVisibility(View.GONE);
            tvTabLayout.setVisibility(View.VISIBLE);
            viewPager.setPagingDisabled(true);

            setupTvTabs();

        }
    }

    /**
     * Sets up the TV button bar: buttons for tabs with id -1 are hidden, all are greyed, and the
     * start tab's button is highlighted, menu for dashboard layouts and play otherwise, matching
     * the startTab rule in onCreate. Each tab button selects its tab, highlights itself and greys
     * the others.
     */
    private void setupTvTabs() {
        tvTabLayout.setBackgroundColor(accentBrightColor);
        tvMenuButton = findViewById(R.id.tv_tab_menu);
        tvMediaButton = findViewById(R.id.tv_tab_media);
        tvPlayButton = findViewById(R.id.tv_tab_play);
        tvPlayVideoButton = findViewById(R.id.tv_tab_play_video);
        tvChartButton = findViewById(R.id.tv_tab_chart);
        tvFavoritesButton = findViewById(R.id.tv_tab_user);
        tvInfoButton = findViewById(R.id.tv_tab_info);

        tvMenuButton.setVisibility(menuTabId == -1 ?
                View.GONE : View.VISIBLE);
        tvMediaButton.setVisibility(mediaTabId == -1 ?
                View.GONE : View.VISIBLE);
        tvPlayButton.setVisibility(playTabId == -1 ?
                View.GONE : View.VISIBLE);
        tvPlayVideoButton.setVisibility(videoTabId == -1 ?
                View.GONE : View.VISIBLE);
        tvChartButton.setVisibility(chartTabId == -1 ?
                View.GONE : View.VISIBLE);
        tvFavoritesButton.setVisibility(favoritesTabId == -1 ?
                View.GONE : View.VISIBLE);

        tvMenuButton.setColorFilter(androidx.core.content.ContextCompat.getColor(this, R.color.light_grey),
                PorterDuff.Mode.SRC_IN);
        tvMediaButton.setColorFilter(androidx.core.content.ContextCompat.getColor(this, R.color.light_grey),
                PorterDuff.Mode.SRC_IN);
        tvPlayButton.setColorFilter(androidx.core.content.ContextCompat.getColor(this, R.color.light_grey),
                PorterDuff.Mode.SRC_IN);
        tvPlayVideoButton.setColorFilter(androidx.core.content.ContextCompat.getColor(this, R.color.light_grey),
                PorterDuff.Mode.SRC_IN);
        tvChartButton.setColorFilter(androidx.core.content.ContextCompat.getColor(this, R.color.light_grey),
                PorterDuff.Mode.SRC_IN);
        tvFavoritesButton.setColorFilter(androidx.core.content.ContextCompat.getColor(this, R.color.light_grey),
                PorterDuff.Mode.SRC_IN);
        tvInfoButton.setColorFilter(androidx.core.content.ContextCompat.getColor(this, R.color.light_grey),
                PorterDuff.Mode.SRC_IN);

        if (isDashboardLayout()) {
            tvMenuButton.setColorFilter(selectedIconColor,
                    PorterDuff.Mode.SRC_IN);
        } else {
            tvPlayButton.setColorFilter(selectedIconColor,
                    PorterDuff.Mode.SRC_IN);
        }

        tvMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedTab(menuTabId);

                tvMenuButton.setColorFilter(selectedIconColor,
                        PorterDuff.Mode.SRC_IN);

                tvMediaButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
                tvPlayButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
                tvPlayVideoButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
                tvChartButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
                tvFavoritesButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
                tvInfoButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
            }
        });

        tvMediaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedTab(mediaTabId);

                tvMediaButton.setColorFilter(selectedIconColor,
                        PorterDuff.Mode.SRC_IN);

                tvMenuButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
                tvPlayButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
                tvPlayVideoButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
                tvChartButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
                tvFavoritesButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
                tvInfoButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
            }
        });

        tvPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedTab(playTabId);

                tvPlayButton.setColorFilter(selectedIconColor,
                        PorterDuff.Mode.SRC_IN);

                tvMenuButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
                tvPlayVideoButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
                tvMediaButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
                tvChartButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
                tvFavoritesButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
                tvInfoButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
            }
        });

        tvPlayVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedTab(videoTabId);

                tvPlayVideoButton.setColorFilter(selectedIconColor,
                        PorterDuff.Mode.SRC_IN);

                tvPlayButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
                tvMenuButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
                tvMediaButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
                tvChartButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
                tvFavoritesButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
                tvInfoButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
            }
        });

        tvChartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedTab(chartTabId);

                tvChartButton.setColorFilter(selectedIconColor,
                        PorterDuff.Mode.SRC_IN);

                tvMenuButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
                tvPlayButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
                tvPlayVideoButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
                tvMediaButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
                tvFavoritesButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
                tvInfoButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
            }
        });

        tvFavoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedTab(favoritesTabId);

                tvFavoritesButton.setColorFilter(selectedIconColor,
                        PorterDuff.Mode.SRC_IN);

                tvMenuButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
                tvPlayButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
                tvPlayVideoButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
                tvChartButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
                tvMediaButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
                tvInfoButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
            }
        });

        tvInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The info button opens the contact screen as an overlay rather than selecting a
                // tab.
                showFragment(ContactFragment.newInstance());

                tvInfoButton.setColorFilter(selectedIconColor,
                        PorterDuff.Mode.SRC_IN);

                tvMenuButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
                tvPlayButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
                tvPlayVideoButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
                tvChartButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
                tvMediaButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
                tvFavoritesButton.setColorFilter(androidx.core.content.ContextCompat.getColor(MainActivity.this, R.color.light_grey),
                        PorterDuff.Mode.SRC_IN);
            }
        });
    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Set before anything below, so code that calls getInstance() during setup finds this
        // activity.
        instance = this;

        mediaHelper = new MediaHelper(this);

        // Tab ids must be assigned before the adapter, the tabs and startTab are built below. With
        // no config, getAppVersionType returns "" and the final default branch applies until the
        // null check below finishes the activity.
        configureTabs();

        // Phones are locked to portrait; tablets and televisions rotate unless banners or ads
        // later lock tablets.
        if (!isTablet() && !isTelevision())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        appContext = getApplicationContext();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        config = RadioTelveniaApplication.getRadioResult();

        // Without a loaded config the activity finishes before any view is set up or listener
        // attached.
        if (config == null) {
            finish();
            return;
        }

        // The session must exist before refreshMediaSession or updateMediaMetadata write to it.
        initMediaSession();

        notificationManager = NotificationManagerCompat.from(this);

        createNotificationChannel();

        // Colours must be parsed before the views below are tinted with them.
        applyThemeColors();

        new MyOneSignal(this).init();

        LinearLayout containerLayout = (LinearLayout) findViewById(R.id.container);

        Bitmap backgroundBitmap = config.getBackground();

        if (backgroundBitmap != null) {
            // On televisions and tablets the background goes through ImageUtils.scaleForLandscape
            // first.
            if (isTelevision() || isTablet())
                backgroundBitmap = ImageUtils.scaleForLandscape(backgroundBitmap);

            containerLayout.setBackground(new BitmapDrawable
                    (getResources(), backgroundBitmap));
        }

        Window window = getWindow();

        // clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // finally change the color
        window.setStatusBarColor(statusBarColor);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setBackgroundColor(toolbarColor);

        toolbar.setTitleTextColor(titleColor);
        toolbar.setSubtitleTextColor(titleColor);

        titleView = (TextView) findViewById(R.id.main_textview_title);
        titleView.setTextColor(titleColor);

        // tabLayout is the phone and tablet tab strip and tvTabLayout the TV button bar;
        // setupTvLayout decides which one shows.
        tabLayout = findViewById(R.id.tbl);
        tvTabLayout = findViewById(R.id.tv_tab);
        anchorLayout = findViewById(R.id.main_anchor_point);

        // replaceFragment shows the back button, while goToStartTab, tab selection and handleBack
        // hide it again.
        backButton = findViewById(R.id.back_imagebutton);
        backButton.setColorFilter(titleColor,
                PorterDuff.Mode.SRC_IN);
        backButton.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              handleBack();
                                          }
                                      }
        );

        // Settings open as an overlay through showFragment.
        settingsButton = findViewById(R.id.settings_imagebutton);
        settingsButton.setColorFilter(titleColor,
                PorterDuff.Mode.SRC_IN);
        settingsButton.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  showFragment(
                                                          SettingsFragment.newInstance());
                                              }
                                          }
        );

        infoButton = findViewById(R.id.info_imagebutton);
        logoView = findViewById(R.id.toolbar_logo);

        // Title mode 1 replaces the title text with the radio logo; in both modes the info button
        // opens the contact overlay.
        if (RadioTelveniaApplication.getRadioResult().getSettings().titleMode == 1) {
            titleView.setVisibility(View.GONE);
            logoView.setVisibility(View.VISIBLE);
            logoView.setImageBitmap(RadioTelveniaApplication.getRadioResult().getLogo());

            infoButton.setColorFilter(titleColor,
                    PorterDuff.Mode.SRC_IN);
            infoButton.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  showFragment(ContactFragment.newInstance());
                                              }
                                          }
            );
        } else {
            titleView.setVisibility(View.VISIBLE);
            logoView.setVisibility(View.GONE);
            infoButton.setColorFilter(titleColor,
                    PorterDuff.Mode.SRC_IN);
            infoButton.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  showFragment(ContactFragment.newInstance());
                                              }
                                          }
            );
        }

        // The frequencies entry drives the freq button: hidden when it is null, otherwise it opens
        // an HTML page for type "HTML" or the frequencies list.
        final Station station = RadioTelveniaApplication.getRadioResult().getFrequencies();

        freqButton = findViewById(R.id.freq_imagebutton);
        freqButton.setColorFilter(titleColor,
                PorterDuff.Mode.SRC_IN);
        freqButton.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              if (station.type.equals("HTML")) {
                                                  showFragment(HtmlFragment
                                                          .newInstance(station.url, station.name));
                                              } else {
                                                  showFragment(FrequenciesFragment.newInstance());
                                              }
                                          }
                                      }
        );

        freqButton.setVisibility(station != null ? View.VISIBLE : View.GONE);

        playBar = findViewById(R.id.play_bar_view);

        playBar.setBackgroundColor(playBarColor);

        // requireNonNull makes onCreate fail at once when the audio service is unavailable.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        Objects.requireNonNull(audioManager);

        // maxVolume and currentVolume set up both sliders; the volume keys later recompute
        // currentVolume from the stream.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        Objects.requireNonNull(audioManager);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        volumeLayout = findViewById(R.id.playbar_volume_layout);

        infoLayout = findViewById(R.id.playbar_info_layout);

        volumeSeekBar = findViewById(R.id.playbar_volume_seek_bar);
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(currentVolume);
        // fromUser is not checked, so programmatic setProgress calls, such as those from the
        // volume keys, also write the stream volume and push back the hide deadline. setProgress
        // clamps to 0..max and only notifies on an actual change.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                currentVolume = progress;
                lastVolumeTouch = SystemClock.uptimeMillis();

                updateVolumeIcons();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        volumeButton = findViewById(R.id.playbar_volume_button);
        // On a television the volume button is hidden; showVolumeBar gives the slider focus there
        // instead.
        volumeButton.setVisibility(
                isTelevision() ? View.GONE : View.VISIBLE);
        updateVolumeIcons();
        volumeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // true makes the button a toggle: it opens the slider, or closes it when it is
                // already open.
                showVolumeBar(true);
            }
        });

        meterLayout = findViewById(R.id.main_meter_view);
        meterLayout.setBackgroundColor(meterBarColor);

        // The bars are tinted once here; startMeter finds them again by id and sets their range to
        // 1000.
        leftMeter = findViewById(R.id.db_level_progress_bar_left);
        ImageUtils.tintProgressBar(leftMeter,
                meterTintColor, meterBarColor);

        rightMeter = findViewById(R.id.db_level_progress_bar_right);
        ImageUtils.tintProgressBar(rightMeter,
                meterTintColor, meterBarColor);

        initPagerAdapter();

        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // The limit of pages − 1 keeps every page alive, so getFragmentAt can reach any tab's
        // fragment, such as the play fragment while another tab is showing.
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);

        tabLayout.setBackgroundColor(tabBarColor);
        // Give the TabLayout the ViewPager
        tabLayout.setupWithViewPager(viewPager);

        setupTabs();

        // Dashboard layouts start on the menu tab, the others on the play tab; goToStartTab
        // returns here.
        startTab = isDashboardLayout() ? menuTabId : playTabId;
        setSelectedTab(startTab);

        // Runs 50 ms later, after the posted tab switch, so the title shows the start tab.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateTabTitle(startTab);
            }
        }, 50);

        // Banners and ads start after the pager exists, because their callbacks look up the play
        // fragment to resize its logo.
        initScreenAndBanners();

        // Applied last, after the tab ids and colours are final.
        setupTvLayout();
    }

    /**
     * Puts the favorites fragment into delete mode; it must be attached under FRAGMENT_TAG.
     */
    public void onFavoriteRecordLongClick(View view) {
        ((FavoriteFragment) getSupportFragmentManager()
                .findFragmentByTag(FavoriteFragment.FRAGMENT_TAG))
                .setDeleteMode(true);
    }

    @Override
    protected void onResume() {
        // appPaused is cleared here and set in onPause; isAppPaused returns it. An
        // IllegalArgumentException in this block is only logged.
        try {
            appPaused = false;
            super.onResume();
            // Restarts the meter stopped in onPause; startMeter returns at once when the
            // preference is off.
            startMeter();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // stopMeter only sets meterStopped, which ends the meter loop at its next check.
        appPaused = true;
        stopMeter();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Discards everything super saved, including fragment state, so a recreated activity
        // builds all pages fresh instead of restoring them.
        outState.clear();
    }

    /**
     * Handles volume, media and navigation keys, then always passes the event to super as well.
     * Volume keys compute the new level as the current stream volume plus or minus 1. On the play
     * tab that level goes to the play fragment's slider, which is then shown; on other tabs it
     * goes to the play bar slider, whose listener writes the stream volume, and the slider opens.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown " + keyCode);

        try {
            // Logs the focused view's resource name; no focus, or an id without a name, is caught
            // and logged instead.
            Log.d(TAG, "onKeyDown view id " + getResources().getResourceName(getCurrentFocus().getId()));
        } catch (NullPointerException | Resources.NotFoundException e) {
            Log.e(TAG, e.toString());
        }
        // Null unless a view with this id is in the activity's hierarchy, as when the play
        // fragment's view is attached.
        SeekBar seekBar = findViewById(R.id.play_volume_seek_bar);
        volumeFromKeys = keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Objects.requireNonNull(audioManager);
                // Example: a stream volume of 7 gives currentVolume 6, which the slider applies.
                // At volume 0 the computed -1 is clamped to 0 by the slider.
                currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) - 1;
                if (tabLayout.getSelectedTabPosition() == MainActivity.playTabId) {
                    if (seekBar != null) {
                        seekBar.setProgress(currentVolume);
                        Fragment fragment = getCurrentFragment();
                        if (fragment instanceof PlayFragment)
                            ((PlayFragment) fragment)
                                    .showVolumeSlider(Boolean.FALSE);
                    }
                } else {
                    volumeSeekBar.setProgress(currentVolume);
                    showVolumeBar(false);
                }

                ((PlayFragment) getFragmentAt(MainActivity.playTabId))
                        .updateVideoVolumeGraphic();

                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                Objects.requireNonNull(audioManager);
                currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + 1;
                if (tabLayout.getSelectedTabPosition() == MainActivity.playTabId) {
                    if (seekBar != null) {
                        seekBar.setProgress(currentVolume);
                        Fragment fragment = getCurrentFragment();
                        if (fragment instanceof PlayFragment)
                            ((PlayFragment) fragment)
                                    .showVolumeSlider(Boolean.FALSE);
                    }
                } else {
                    volumeSeekBar.setProgress(currentVolume);
                    showVolumeBar(false);
                }

                ((PlayFragment) getFragmentAt(MainActivity.playTabId))
                        .updateVideoVolumeGraphic();

                break;
            // Fast-forward and rewind are handled only on televisions; elsewhere they fall through
            // to super.
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                if (isTelevision()) {
                    final PlayFragment playFragment =
                            (PlayFragment) getFragmentAt(MainActivity.playTabId);
                    if (playFragment != null) {
                        // A non-null playingPodcast selects the podcast path, as in
                        // buildNotification. Skips are ignored while loading.
                        if (RadioTelveniaApplication.playingPodcast != null && !playFragment.seekBusy) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    playFragment.skipPodcast(1);
                                }
                            });
                        } else if (RadioTelveniaApplication.playingPodcast == null && !playFragment.channelSwitchBusy) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    playFragment.skipChannel(1);
                                }
                            });
                        }
                    }
                }

                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (isTelevision()) {
                    final PlayFragment playFragment =
                            (PlayFragment) getFragmentAt(MainActivity.playTabId);
                    if (playFragment != null) {
                        if (RadioTelveniaApplication.playingPodcast != null && !playFragment.seekBusy) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    playFragment.restartOrPrevious();
                                }
                            });
                        } else if (RadioTelveniaApplication.playingPodcast == null && !playFragment.channelSwitchBusy) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    playFragment.skipChannel(-1);
                                }
                            });
                        }
                    }
                }

                break;
            // On a television, pressing down while focus is on a toolbar child moves focus to the
            // logo_radio view.
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (isTelevision()) {
                    if (getCurrentFocus() != null) {
                        View parentView = (View) getCurrentFocus().getParent();
                        if (parentView.getId() == R.id.toolbar) {
                            findViewById(R.id.logo_radio).requestFocus();
                        }
                    }
                }
                break;
            // Back runs handleBack, and super.onKeyDown still receives the event afterwards.
            case KeyEvent.KEYCODE_BACK:
                handleBack();
                break;
        }
        // volumeFromKeys is true only while the switch above runs.
        volumeFromKeys = false;
        return super.onKeyDown(keyCode, event);
    }

    /**
     * These three overrides return false without calling super, so the Activity's default key-up,
     * long-press and multiple-key handling does not run.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return false;
    }

    /**
     * Logs the startup to Facebook and Firebase. When the device is in car mode it also logs the
     * Android Auto connection and moves the task to the back.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.d(TAG, "onPostCreate");

        logFacebookEvent("startup completed");

        RadioTelveniaApplication.logFirebaseEvent("APP_start");

        if (MyAndroidAutoMusicService.isRunningInCarMode(this)) {
            logFacebookEvent("android auto startup");
            RadioTelveniaApplication.logFirebaseEvent("ANDROID_AUTO_connect");

            Log.d(TAG, "IsCarUiMode 5");
            moveTaskToBack(true);
        }
    }

    @Override
    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Reads the meter preference, on by default.
     */
    @Override
    public Boolean isMeterEnabled() {
        return prefs.getBoolean(getString(R.string.sp_key_settings_meter), defaultMeterEnabled);
    }

    /**
     * Reads the isTablet boolean resource, so the answer follows resource qualifiers rather than a
     * runtime measurement.
     */
    @Override
    public Boolean isTablet() {
        return getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Returns appPaused, which onPause sets and onResume clears.
     */
    @Override
    public Boolean isAppPaused() {
        return appPaused;
    }

    @Override
    public MainActivity getMainActivity() {
        return instance;
    }

    /**
     * A missing isH600dp resource counts as false instead of throwing.
     */
    @Override
    public Boolean isTallScreen() {
        try {
            return getResources().getBoolean(R.bool.isH600dp);
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    /**
     * Ignores null, the literal "null" and empty links. Otherwise asks the system to view the URL;
     * when no app can handle it, the page opens in the in-app HtmlFragment overlay instead.
     */
    @Override
    public void openLink(final String url) {
        if (url != null && !url.equals("null") && !url.equals("")) {
            PlayVideoActivity.ignore(false);

            try {
                Uri webpage = Uri.parse(url);
                startActivity(new Intent(Intent.ACTION_VIEW, webpage));
            } catch (ActivityNotFoundException anfe) {
                Log.e(TAG, anfe.toString());
                showFragment(HtmlFragment.newInstance(url));
            }
        }
    }

    /**
     * Posts to the main looper, so any thread may call it. Icons have three levels: 0 or less is
     * muted, maxVolume or more is full, anything between gets the middle icon; for example 7 of 15
     * shows ic_volume_1. The play fragment's button is updated when present, then
     * refreshMediaSession rebuilds the notification so its volume button matches.
     */
    public void updateVolumeIcons() {
        Runnable r = new Runnable() {

            @Override
            public void run() {
                if (currentVolume <= 0) {
                    Log.d(TAG, "sCurVolume 4 " + currentVolume);
                    volumeButton.setImageResource(R.drawable.ic_volume_0_24dp);
                } else if (currentVolume >= maxVolume) {
                    volumeButton.setImageResource(R.drawable.ic_volume_3_24dp);
                } else {
                    volumeButton.setImageResource(R.drawable.ic_volume_1_24dp);
                }

                AppCompatImageButton playVolumeButton = findViewById(R.id.play_volume_button);
                if (playVolumeButton != null) {
                    if (currentVolume <= 0) {
                        playVolumeButton.setImageResource(R.drawable.ic_volume_0_24dp);
                    } else if (currentVolume >= maxVolume) {
                        playVolumeButton.setImageResource(R.drawable.ic_volume_3_24dp);
                    } else {
                        playVolumeButton.setImageResource(R.drawable.ic_volume_1_24dp);
                    }
                }
                refreshMediaSession();
            }
        };
        new Handler(getMainLooper()).post(r);
    }

    /**
     * True when house banners are loaded. The caller is not used.
     */
    @Override
    public Boolean hasRotatingBanners(String caller) {
        if (bannerList == null || bannerList.isEmpty())
            return false;
        else
            return true;
    }
}
