/*
 * Drives a radio app's dashboard tab. It picks one of several layouts from the app settings, fills
 * a top area with the current show's image and text, and builds a grid of buttons from the first
 * channel group's stations. Each button is wired by station type to play a channel, switch tabs,
 * or push a section fragment into the parent fragment's child manager. onResume fetches the
 * schedule as JSON into the shared PlanningFragment.itemsByDay. Each response starts a background
 * loop that posts updateDashboard to the main thread every 15 s while the fragment is added.
 * updateDashboard also caches its bitmap and text in fields, which onCreateView reads when the
 * view is rebuilt.
 */
package com.telvenia.radioxdevel.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import com.google.android.flexbox.FlexboxLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayerHost;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.models.AppSettings;
import com.telvenia.radioxdevel.models.PlanningItem;
import com.telvenia.radioxdevel.models.Station;
import com.telvenia.radioxdevel.utils.ImageUtils;
import com.telvenia.teleromauno.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment extends Fragment {
    public static final String TAG = DashboardFragment.class.getSimpleName();



    /**
     * These view references are reassigned on every onCreateView and are not cleared anywhere in
     * this class, so they point to the last inflated view.
     */
    View rootView;
    LinearLayout topLayout;
    AppCompatImageView topImageView;
    AppCompatTextView topNameTextView;
    AppCompatTextView topTimeTextView;
    AppCompatTextView onAirTextView;


    /**
     * Assigned in onAttach and set to null in onDetach. The refresh ticks check it for null, but
     * the click listeners and onResume use it directly.
     */
    private PlayerHost host;

    /**
     * Last result of updateDashboard for this instance. The bitmap arrives asynchronously through
     * imageTarget, or is set to defaultBitmap on failure. onCreateView shows it instead of the
     * defaults when the view is rebuilt.
     */
    Bitmap loadedBitmap;
    String topText;
    /**
     * Written only on the layout-2 paths of updateDashboard. onCreateView restores cached text
     * only when both topText and this field are non-null.
     */
    String bottomText;
    /**
     * Re-read from the settings on every onCreateView. Being an Integer, it is unboxed by the
     * switch and by each == comparison with an int literal.
     */
    Integer layoutType;


    /**
     * Sets no arguments, so the argument reads in onCreate find nothing.
     */
    public static DashboardFragment newInstance() {
        return new DashboardFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throwing here guarantees that host is non-null from attach until onDetach clears it.
        if (context instanceof PlayerHost) {
            host = (PlayerHost) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement PlayerHost");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    /**
     * Static, so it is shared by every instance. It is filled only once, by the first
     * onCreateView, using the layout type active at that moment. Later instances keep that bitmap
     * even if dashboardLayoutType changes.
     */
    public static Bitmap defaultBitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int resId;
        layoutType = RadioTelveniaApplication.getRadioResult().getSettings().dashboardLayoutType;
        // Type 1 and every unlisted value, including 3, inflate fragment_dashboard. For example,
        // type 3 gets the default layout, but further down the logo becomes its default bitmap and
        // the on-air text is hidden.
        switch (layoutType) {
            case 1:
            default:
                resId = R.layout.fragment_dashboard;
                break;
            case 2:
                resId = R.layout.fragment_dashboard_2;
                break;
            case 5:
                resId = R.layout.fragment_dashboard_5;
                break;
        }
        Log.d(TAG, "mLayoutType " + layoutType);
        rootView = inflater.inflate(resId, container, false);
        AppSettings appSettings = RadioTelveniaApplication.getRadioResult().getSettings();

        // set top image views
        topLayout = rootView.findViewById(R.id.dashboard_top_layout);
        LinearLayout bottomLayout = rootView.findViewById(R.id.dashboard_bottom_layout);
        topImageView = rootView.findViewById(R.id.dashboard_top_imageview);
        topNameTextView = rootView.findViewById(R.id.dashboard_top_name_textview);
        topTimeTextView = rootView.findViewById(R.id.dashboard_top_time_textview);
        onAirTextView = rootView.findViewById(R.id.dashboard_onair_textview);
        FlexboxLayout llButtons = rootView.findViewById(R.id.dashboard_buttons_layout);

        // With the feature disabled the top area shows the configured home banner and a click
        // shows its link, and no schedule is fetched in onResume. Otherwise a click opens the current
        // show.
        if (MainActivity.isFeatureDisabled()) {
            JSONObject configObj = RadioTelveniaApplication.getRadioResult().settings.getJson();
            // banner shown in the top area
            JSONObject bannerObj = configObj.optJSONObject("BannerHome");
            // Without a BannerHome object the top area gets no click listener at all.
            if (bannerObj != null){
                RequestCreator request = Picasso.with(getContext()).load(bannerObj.optString("ImageUrl"));
                request.transform(ImageUtils.getImageTransformation());
                request.into(topImageView);
                topLayout.setOnClickListener((view) -> openBannerLink(bannerObj, view));
            }

        } else {
            topLayout.setOnClickListener((view) -> openCurrentShow(view));
        }

        // Layouts 3 and 5 use the radio logo as their fallback image; every other type uses the
        // placeholder bitmap.
        if (defaultBitmap == null) {
            if (layoutType != 3 && layoutType != 5) {
                defaultBitmap = RadioTelveniaApplication.getRadioResult().getPlaceholderBitmap();
            } else {
                defaultBitmap = RadioTelveniaApplication.getRadioResult().getLogo();
            }
        }
        // Layouts 1 and 5 show the on-air strip over a 70% alpha play-bar color. setSelected(true)
        // is what lets a TextView set up for marquee ellipsizing scroll.
        if (layoutType == 1 || layoutType == 5) {
            onAirTextView.setBackgroundColor(ImageUtils.adjustAlpha(MainActivity.playBarColor, 0.7f));
            onAirTextView.setTextColor(MainActivity.tvTabBarColor);
            onAirTextView.setSelected(true);
        } else if (layoutType == 2) {
            topNameTextView.setTextColor(MainActivity.tabTextColor);
            topTimeTextView.setTextColor(MainActivity.tabTextColor);
        } else if (layoutType == 3) {
            onAirTextView.setVisibility(View.INVISIBLE);
        }

        // A non-null loadedBitmap means updateDashboard ran earlier on this instance. Layout 3
        // shows no text, and layouts 1 and 5 get cached text only if bottomText was also set.
        if (loadedBitmap != null) {
            topImageView.setImageBitmap(loadedBitmap);
            if (topText != null && bottomText != null) {
                if (layoutType == 1 || layoutType == 5) {
                    onAirTextView.setText(topText);
                } else if (layoutType == 2) {
                    topNameTextView.setText(topText);
                    topTimeTextView.setText(bottomText);
                }
            }
        } else {
            // Defaults per layout: type 1 shows the plain on-air string, type 2 the radio name and
            // subtitle, type 5 the on-air string followed by the upper-cased app name. Type 3 sets
            // no text.
            topImageView.setImageBitmap(defaultBitmap);
            if (layoutType == 1) {
                onAirTextView.setText(getString(R.string.dashboard_on_air_now));
            } else if (layoutType == 2) {
                topNameTextView.setText(RadioTelveniaApplication.getRadioResult().getRadioName());
                topTimeTextView.setText(RadioTelveniaApplication.getRadioResult().getRadioSubtitle());
            } else if (layoutType == 5) {
                onAirTextView.setText(getString(R.string.dashboard_on_air_on) + " " + getString(R.string.app_name).toUpperCase());
            }
        }
        // add sections buttons
        if (layoutType == 5) {
            addButtons(inflater, DashboardSection.CHANNELS);
            addButtons(inflater, DashboardSection.VIEWS);
            View separator = rootView.findViewById(R.id.dashboard_separator);
            separator.setBackgroundColor(MainActivity.tabTextColor);
        } else {
            addButtons(inflater, DashboardSection.ALL);
            View separator = rootView.findViewById(R.id.dashboard_separator);
            separator.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Replaces the content of menu_wrapper_anchor in the parent fragment's child manager. The
     * back-stack entry and tag use the fragment's simple class name, so Back returns to the
     * dashboard. Without a parent fragment nothing is shown.
     */
    private void showFragment(final Fragment fragment) {
        // The work runs 150 ms later on the main thread; the getParentFragment() check happens then, and an
        // IllegalStateException is only logged, so that fragment is not shown.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getParentFragment() != null) {
                    try {
                        FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                        transaction.replace(R.id.menu_wrapper_anchor,
                                fragment, fragment.getClass().getSimpleName());
                        transaction.addToBackStack(fragment.getClass()
                                .getSimpleName());
                        transaction.commit();
                    } catch (IllegalStateException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }
        }, 150);
    }

    /**
     * Returns null when the schedule map is empty, when there is no entry for today's key, or when
     * no show matches. The time is formatted as HH:mm in Europe/Rome whatever the device zone, so
     * 09:30 UTC in winter becomes "10:30".
     */
    private PlanningItem findCurrentShow() {
        if (!PlanningFragment.itemsByDay.isEmpty()) {
            List<PlanningItem> dayShows = PlanningFragment.itemsByDay.get(PlayFragment.getCurrentDayKey());
            if (dayShows == null) {
                return null;
            }
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.ITALY);
            timeFormat.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
            String currentTime = timeFormat.format(new Date());
            for (PlanningItem show : dayShows) {
                // Both ends are inclusive, so at a shared boundary minute the show listed first wins.
                if (show.isOnAt(currentTime)) {
                    return show;
                }
            }
        }
        return null;
    }

    /**
     * Only on a television, the focused button's parent container gets the rounded focus
     * background. Resource 0 removes it again on focus loss.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (MainActivity.isTelevision()) {
                ((View) v.getParent()).setBackgroundResource(hasFocus ? R.drawable.focus_background_rounded : 0);
            }
        }
    };

    /**
     * The tag is the station's index in the first channel group, set in addButtons. playChannel
     * looks the station up again by that index.
     */
    View.OnClickListener channelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            playChannel((Integer) view.getTag());
        }
    };

    /**
     * Like the other station-based listeners, this passes the button's tag index to getStationAt
     * to find the station to open.
     */
    View.OnClickListener feedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Station station = RadioTelveniaApplication.getRadioResult().getStationAt((Integer) view.getTag());
            Log.d(TAG, "feedView " + station.type + " " + station.name + " " + (Integer) view.getTag());
            showFragment(NewsCategoryFragment.newInstance(station));
        }
    };

    /**
     * In the podcast version the podcast tab is selected instead of pushing a PodcastFragment for
     * this station.
     */
    View.OnClickListener podcastClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (MainActivity.isPodcastVersion()) {
                host.setSelectedTab(MainActivity.podcastTabId);
            } else {
                Station station = RadioTelveniaApplication.getRadioResult().getStationAt((Integer) view.getTag());
                Log.d(TAG, "podcastListener " + (Integer) view.getTag() + " " + station.toString());
                showFragment(PodcastFragment.newInstance(station));
            }
        }
    };

    View.OnClickListener jsonFeedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Station station = RadioTelveniaApplication.getRadioResult().getStationAt((Integer) view.getTag());
            Log.d(TAG, "jsonfeedListener " + (Integer) view.getTag() + " " + station.toString());
            showFragment(PodcastCategoryFragment.newInstance(station));
        }
    };

    View.OnClickListener videoPodcastClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showFragment(VideoPodcastFragment.newInstance());
        }
    };

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showFragment(MenuFragment.newInstance());
        }
    };

    /**
     * Switches tabs through the host instead of pushing a fragment onto the dashboard's stack.
     */
    View.OnClickListener chartClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            host.setSelectedTab(MainActivity.chartTabId);
        }
    };

    View.OnClickListener planningClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showFragment(PlanningFragment.newInstance());
        }
    };

    View.OnClickListener htmlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Station selectedStation = RadioTelveniaApplication.getRadioResult().getStationAt((Integer) view.getTag());
            showFragment(HtmlFragment.newInstance(selectedStation.url, selectedStation.name));
        }
    };

    View.OnClickListener frequenciesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showFragment(FrequenciesFragment.newInstance());
        }
    };

    /**
     * Matching is by exact, case-sensitive type string. Any other type returns null, and
     * addButtons then hides that station's button container.
     */
    private View.OnClickListener getClickListenerForType(String mediaType) {
        switch (mediaType) {
            case "VideoLive":
            case "AudioLive":
                return channelClickListener;
            case "Feed":
            case "News":
                return feedClickListener;
            case "Podcast":
                return podcastClickListener;
            case "VideoPodcast":
                return videoPodcastClickListener;
            case "Menu":
                return menuClickListener;
            case "Html":
                return htmlClickListener;
            case "Chart":
                return chartClickListener;
            case "Planning":
                return planningClickListener;
            case "JsonFeed":
                return jsonFeedClickListener;
            case "Frequencies":
                return frequenciesClickListener;
            default:
                return null;
        }
    }

    /**
     * Selects the subset addButtons adds: ALL is every station, CHANNELS only AudioLive and
     * VideoLive, VIEWS all the others.
     */
    private enum DashboardSection {
        ALL,
        CHANNELS,
        VIEWS
    }

    private void addButtons(LayoutInflater inflater, DashboardSection section) {
        // Sets each button's flex basis. With 3 columns, 99/3 = 33.0 is truncated to 33 and gives
        // 0.33, so three buttons fill a row. With 4 columns, 24.75 truncates to 24 and gives 0.24.
        int imageItemColumnsCount = RadioTelveniaApplication.getRadioResult().getSettings().gridColumnsCount;
        FlexboxLayout buttonsLayout = (FlexboxLayout) rootView.findViewById(
                section == DashboardSection.CHANNELS
                        ? R.id.dashboard_channels_layout
                        : R.id.dashboard_buttons_layout);


        // Only group 0 is read. The loop index j becomes each button's tag, so playChannel and the
        // getStationAt lookups depend on this same order.
        ArrayList<Station> channels = RadioTelveniaApplication.getRadioResult().getChannelGroups().get(0).getStations();
        FlexboxLayout.LayoutParams layoutParams = null;
        for (int j = 0; j < channels.size(); j++) {
            Station station = channels.get(j);
            View buttonView = inflater.inflate(R.layout.fragment_dashboard_button_layout, buttonsLayout, false);
            LinearLayout buttonContainer = (LinearLayout) buttonView.findViewById(
                    R.id.dashboard_button_layout);
            AppCompatImageButton button = (AppCompatImageButton) buttonView.findViewById(R.id.dashboard_button_image);

            TextView textView = (TextView) buttonView.findViewById(R.id.dashboard_textview);

            boolean stationIsChannel = (station.type.equals("AudioLive") || station.type.equals("VideoLive"));
            boolean showStation;
            if (section == DashboardSection.CHANNELS) {
                showStation = stationIsChannel;
            } else if (section == DashboardSection.VIEWS) {
                showStation = !stationIsChannel;
            } else {
                showStation = true;
            }
            if (showStation) {
                // One LayoutParams object, copied from the first shown container, is shared by
                // every later button added in this call.
                if (layoutParams == null) {
                    layoutParams = new FlexboxLayout.LayoutParams(buttonContainer.getLayoutParams());
                    layoutParams.setFlexBasisPercent((int) ((float) 99 / imageItemColumnsCount) / 100f);
                }
                buttonContainer.setLayoutParams(layoutParams);
                // An empty imageUrl skips loading, and the button keeps its layout image.
                // Glide.with(this) ties the request to this fragment's lifecycle.
                if (!station.imageUrl.equals("")) {
                    Glide.with(this)
                            .load(station.imageUrl)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(button);
                }

                View.OnClickListener clickListener = getClickListenerForType(station.type);
                if (clickListener != null) {
                    button.setTag(Integer.valueOf(j));
                    button.setOnClickListener(clickListener);
                    button.setOnFocusChangeListener(focusListener);
                } else {
                    // The unmapped button view is still added to the layout, only its container is
                    // GONE, so it takes no space.
                    buttonContainer.setVisibility(View.GONE);
                }

                Log.d(TAG, "gridItemsLabel " + RadioTelveniaApplication.getRadioResult().getSettings().gridItemsLabel);
                // Labels are written only when gridItemsLabel is on; otherwise the text view keeps
                // whatever the button layout holds.
                if (RadioTelveniaApplication.getRadioResult().getSettings().gridItemsLabel) {
                    textView.setText(station.name);
                    textView.setTextColor(MainActivity.tabTextColor);
                }
                buttonsLayout.addView(buttonView);
            }
        }
    }

    /**
     * Runs on the main thread from the refresh ticks. A null currentShow makes the first
     * dereference throw NullPointerException, and the catch falls back to the default image and
     * texts. Layout 5's text ignores the show, so only its image follows the schedule. Layout 3
     * gets the image only.
     */
    @SuppressLint("SetTextI18n")
    private void updateDashboard() {
        PlanningItem currentShow = findCurrentShow();

        try {
            RequestCreator request = Picasso.with(getContext()).load(currentShow.imageUrl);
            request.transform(ImageUtils.getImageTransformation());
            request.into(topImageView);

            if (layoutType == 1) {
                String onAirText = getString(R.string.dashboard_on_air_now) + ": " + currentShow.title.toUpperCase();
                // The title is compared first, so an unchanged title such as "<on air now>:
                // MORNING" leaves the text view untouched on each 15 s tick.
                if (!onAirTextView.getText().toString().equals(onAirText)) {
                    onAirTextView.setText(getString(R.string.dashboard_on_air_now) + ": " + currentShow.title.toUpperCase());
                }
            } else if (layoutType == 2) {
                topNameTextView.setText(currentShow.title);
                topTimeTextView.setText(getString(R.string.dashboard_date_range,
                        currentShow.startTime, currentShow.endTime));
            } else if (layoutType == 5) {
                Log.d(TAG, "startDashboardImageAutoUpdate 7 ");
                onAirTextView.setText(getString(R.string.dashboard_on_air_on) + " " + getString(R.string.app_name).toUpperCase());
            }
        } catch (NullPointerException | IllegalArgumentException e) {
            Log.e(TAG, e.toString());
            topImageView.setImageBitmap(defaultBitmap);
            if (layoutType == 1) {
                onAirTextView.setText(getString(R.string.dashboard_on_air_now));
            } else if (layoutType == 2) {
                topNameTextView.setText(RadioTelveniaApplication.getRadioResult().getRadioName());
                topTimeTextView.setText(RadioTelveniaApplication.getRadioResult().getRadioSubtitle());
            } else if (layoutType == 5) {
                onAirTextView.setText(getString(R.string.dashboard_on_air_on) + " " + getString(R.string.app_name).toUpperCase());
            }
        }

        // The second pass loads the same image into imageTarget and keeps the text in fields, so a
        // newly inflated view in onCreateView can show the last result instead of the defaults.
        try {
            // imageTarget is a field, so the fragment keeps the target reachable while Picasso,
            // which holds targets weakly, finishes the load.
            RequestCreator request = Picasso.with(getContext()).load(currentShow.imageUrl);
            request.transform(ImageUtils.getImageTransformation());
            request.into(imageTarget);

            if (layoutType == 1) {
                topText = getString(R.string.dashboard_on_air_now) + ": " + currentShow.title.toUpperCase();
            } else if (layoutType == 2) {
                topText = currentShow.title;
                bottomText = getString(R.string.dashboard_date_range,
                        currentShow.startTime, currentShow.endTime);
            } else if (layoutType == 5) {
                topText = getString(R.string.dashboard_on_air_on) + " " + getString(R.string.app_name).toUpperCase();
            }
        } catch (NullPointerException | IllegalArgumentException e) {
            Log.e(TAG, e.toString());
            // Caching the default bitmap here makes a rebuilt view show the fallback image rather
            // than a stale show image.
            loadedBitmap = defaultBitmap;
            if (layoutType == 1) {
                topText = getString(R.string.dashboard_on_air_now);
            } else if (layoutType == 2) {
                topText = RadioTelveniaApplication.getRadioResult().getRadioName();
                bottomText = RadioTelveniaApplication.getRadioResult().getRadioSubtitle();
            } else if (layoutType == 5) {
                Log.d(TAG, "startDashboardImageAutoUpdate 11 ");
                topText = getString(R.string.dashboard_on_air_on) + " " + getString(R.string.app_name).toUpperCase();
            }
        }
    }

    /**
     * Each call starts a new thread, but tryLock lets only one loop run per instance. A second
     * call while a loop is running returns at once, so repeated schedule responses do not stack
     * loops. The first tick is posted before the first sleep, so the dashboard updates right after
     * a response.
     */
    private void startPeriodicRefresh() {
        Runnable updateTask = new Runnable() {
            @Override
            public void run() {
                if (refreshLock.tryLock()) {
                    try {
                        // Every 15 s an update is posted to the main thread; an interrupt is only
                        // logged and the loop goes on.
                        // The loop ends once the fragment is no longer added (replaced by a new
                        // dashboard or a section, or detached); the fetch of its next onResume
                        // starts it again.
                        while (isAdded()) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // host is set to null in onDetach, so ticks after that do nothing;
                                    // they also skip while the playback state differs from
                                    // menuTabId.
                                    if (host != null && host.getSelectedTab() == MainActivity.menuTabId) {
                                        updateDashboard();
                                    }
                                }
                            });
                            try {
                                Thread.sleep(15_000);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                        }
                    } finally {
                        refreshLock.unlock();
                    }
                }
            }
        };
        new Thread(updateTask).start();
    }

    /**
     * Per instance, not static, so a new dashboard instance runs its own loop. The loop thread
     * that took the lock releases it in its finally block.
     */
    public Lock refreshLock = new ReentrantLock();


    /**
     * Volley delivers responses on the main thread. The map is cleared before parsing, so a
     * JSONException leaves the shared schedule empty and no refresh loop is started.
     */
    private Response.Listener<JSONObject> feedResponseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                PlanningFragment.itemsByDay.clear();
                PlanningFragment.itemsByDay.putAll(PlanningItem.parseByDay(response));
                startPeriodicRefresh();
            } catch (JSONException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Only logs. getString throws IllegalStateException once the fragment is detached, which is
     * why that exception is caught.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());

            } catch (NullPointerException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Fetches when the map is empty, when forced, when no fetch time is stored, or when more than
     * 60 s of uptime have passed. For example, a last fetch at 100000 ms checked at 150000 ms is
     * skipped unless forced. The fetch time is static on PlanningFragment, so this throttle is
     * shared with that class. It is stored before the request, even when no planning station
     * exists.
     */
    private void refreshData(Boolean force) {
        long currentTime = SystemClock.uptimeMillis();
        if (PlanningFragment.itemsByDay.isEmpty() || force ||
                (PlanningFragment.lastFetchTime == null || currentTime > (PlanningFragment.lastFetchTime + 60_000))) {
            PlanningFragment.lastFetchTime = currentTime;
            Station planningStation = RadioTelveniaApplication.getRadioResult().getPlanningStation();
            if (planningStation != null && planningStation.url != null) {
                Log.d(TAG, "GetUrl " + planningStation.url);
                RadioTelveniaApplication.addJsonRequest(planningStation.url, feedResponseListener, errorListener);
            }
        }
    }

    /**
     * If the host has no play fragment, nothing happens. Otherwise the play tab is selected, and
     * 300 ms later the station at index in group 0 is switched in. An index past the end of the
     * list is caught and logged.
     */
    private void playChannel(Integer index) {
        PlayFragment playFragment = (PlayFragment) host.getFragmentAt(MainActivity.playTabId);
        if (playFragment != null) {
            host.setSelectedTab(MainActivity.playTabId);

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        ArrayList<Station> channels = RadioTelveniaApplication.getRadioResult().getChannelGroups().get(0).getStations();
                        playFragment.switchStation(channels.get(index));
                    } catch (IndexOutOfBoundsException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }, 300);
        }
    }

    private void openBannerLink(JSONObject bannerObj, View ignored) {
        host.openLink(bannerObj.optString("Link"));
    }

    /**
     * Opens the details of the show on air under today's key. With no current show, layout 5 opens
     * the first dashboard banner's link, if there is one; other layouts do nothing.
     */
    private void openCurrentShow(View ignored) {
        PlanningItem currentShow = findCurrentShow();
        if (currentShow != null) {
            showFragment(PlanningDetailFragment.newInstance(currentShow, PlayFragment.getCurrentDayKey()));
        } else if (layoutType == 5) {
            if (MainActivity.getInstance().dashboardBanners.size() > 0) {
                host.openLink(MainActivity.getInstance().dashboardBanners.get(0).link);
            }
        }
    }

    /**
     * Only a successful load replaces loadedBitmap. A failed load keeps the previous value.
     */
    Target imageTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            loadedBitmap = bitmap;
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    /**
     * On tablets the top area is hidden in landscape and shown in portrait. This runs only when
     * the activity handles the configuration change itself instead of being recreated.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (host.isTablet()) {
            if (topLayout != null) {
                topLayout.setVisibility(getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Logs the display event, sets the activity title when the menu tab is selected and, unless
     * the feature is disabled, forces a schedule fetch 200 ms later. The response to that fetch is
     * what starts the refresh loop.
     */
    @Override
    public void onResume() {
        super.onResume();
        RadioTelveniaApplication.logFirebaseEvent("DASHBOARD_display");

        Log.d(TAG, "onResume");
        if (host.getSelectedTab() == MainActivity.menuTabId) {
            AppCompatTextView titleTextView = (AppCompatTextView) getActivity().findViewById(R.id.main_textview_title);
            titleTextView.setText(RadioTelveniaApplication.getRadioResult().getRadioName());
        }
        if (!MainActivity.isFeatureDisabled()) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshData(true);
                }
            }, 200);
        }
    }

    /**
     * The refresh loop keeps running while paused as long as the fragment is added. Its ticks skip
     * the update whenever another tab is selected.
     */
    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "onPause");
    }


    /**
     * Clearing host stops the posted refresh ticks, which check for null before doing anything.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }
}
