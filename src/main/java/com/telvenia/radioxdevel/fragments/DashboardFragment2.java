/*
 * Builds a dashboard of buttons from the first channel group's stations and turns each press into
 * navigation. populateButtons inflates one button per station that passes the filter and picks a
 * click listener for the station type through getListener. The button's tag carries a station
 * index, which the listeners use to fetch the station again from the shared radio result. Most
 * listeners go through showFragment, which swaps a new fragment into the parent fragment's child
 * container after a short delay, while live items go through playItemAt to the play tab. The host
 * is set in onAttach and cleared in onDetach.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.flexbox.FlexboxLayout;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayerHost;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.models.Station;
import com.telvenia.teleromauno.R;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DashboardFragment2 extends Fragment {
    public final static String TAG = DashboardFragment2.class.getSimpleName();

    private PlayerHost host;

    Bitmap loadedBitmap;
    View dashboardView;
    public Lock lock = new ReentrantLock();

    /**
     * On television devices, paints a rounded highlight behind a focused button and removes it
     * (resource 0) when focus leaves; on other devices focus changes leave the background alone.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (MainActivity.isTelevision()) {
                v.setBackgroundResource(hasFocus ? R.drawable.focus_background_rounded : 0);
            }
        }
    };

    /**
     * Used for live audio and video buttons: the tag is the station index, which playItemAt
     * resolves against the first channel group after switching to the play tab.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            playItemAt(((Integer) view.getTag()).intValue());
        }
    };

    /**
     * Feed and News buttons both open a NewsCategoryFragment for the station whose index is stored
     * in the tag.
     */
    View.OnClickListener feedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Station station = RadioTelveniaApplication.getRadioResult().getStationAt((Integer) view.getTag());
            Log.d(TAG, "feedView " + station.type + " " + station.name + " " + ((Integer) view.getTag()).intValue());
            showFragment(NewsCategoryFragment.newInstance(station));
        }
    };

    /**
     * In the podcast build the press only switches to the podcast tab and the tag is not read;
     * otherwise it opens a PodcastFragment for the tagged station.
     */
    View.OnClickListener podcastClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (MainActivity.isPodcastVersion()) {
                host.setSelectedTab(MainActivity.podcastTabId);
            } else {
                Station station = RadioTelveniaApplication.getRadioResult().getStationAt((Integer) view.getTag());
                Log.d(TAG, "podcastListener " + ((Integer) view.getTag()).intValue() + " " + station.toString());
                showFragment(PodcastFragment.newInstance(station));
            }
        }
    };

    /**
     * JsonFeed buttons open a PodcastCategoryFragment for the tagged station rather than a
     * PodcastFragment.
     */
    View.OnClickListener jsonFeedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Station station = RadioTelveniaApplication.getRadioResult().getStationAt((Integer) view.getTag());
            Log.d(TAG, "jsonfeedListener " + ((Integer) view.getTag()).intValue() + " " + station.toString());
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
     * Changes the host's tab instead of stacking a fragment, so it skips showFragment's delay.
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

    /**
     * Only the station's url and name are passed on to the HTML fragment.
     */
    View.OnClickListener htmlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Station station = RadioTelveniaApplication.getRadioResult().getStationAt((Integer) view.getTag());
            showFragment(HtmlFragment.newInstance(station.url, station.name));
        }
    };

    View.OnClickListener frequenciesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showFragment(FrequenciesFragment.newInstance());
        }
    };

    /**
     * Used by the channels button that populateButtons inserts on television; its tag is not read,
     * and nothing happens when the host has no play fragment.
     */
    View.OnClickListener channelsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PlayFragment fragment = (PlayFragment) host.getFragmentAt(MainActivity.playTabId);
            if (fragment != null) {
                fragment.showChannelPicker(view);
            }
        }
    };

    /**
     * Maps a station type to its click listener. Matching is exact and case-sensitive, so the
     * lowercase "channels" matches only the entry populateButtons inserts on television. AudioLive
     * and VideoLive share one listener, as do Feed and News. Any other type returns null, and
     * populateButtons then hides that button.
     */
    private View.OnClickListener getListener(String type) {
        Log.d(TAG, "getListener " + type + " ");
        switch (type) {
            case "AudioLive":
                return itemClickListener;
            case "VideoLive":
                return itemClickListener;
            case "Feed":
                return feedClickListener;
            case "News":
                return feedClickListener;
            case "Podcast":
                return podcastClickListener;
            case "JsonFeed":
                return jsonFeedClickListener;
            case "VideoPodcast":
                return videoPodcastClickListener;
            case "Menu":
                return menuClickListener;
            case "Chart":
                return chartClickListener;
            case "Planning":
                return planningClickListener;
            case "Html":
                return htmlClickListener;
            case "Frequencies":
                return frequenciesClickListener;
            case "channels":
                return channelsClickListener;
            default:
                return null;
        }
    }

    /**
     * Picasso target that keeps the last bitmap it receives in loadedBitmap; load failures and the
     * placeholder phase are ignored.
     */
    Target bitmapTarget = new Target() {
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            loadedBitmap = bitmap;
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };


    /**
     * Show a new fragment
     *
     * @param fragment
     */
    private void showFragment(Fragment fragment) {

        // Runs 150 ms later on the main thread. The replacement is made in the parent fragment's
        // child manager at menu_wrapper_anchor, so nothing happens when this fragment has no
        // parent. The fragment's simple class name serves as both its tag and its back stack entry
        // name, so a back press pops it.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getParentFragment() != null) {
                    try {
                        FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                        transaction.replace(R.id.menu_wrapper_anchor, fragment, fragment.getClass().getSimpleName());
                        transaction.addToBackStack(fragment.getClass().getSimpleName());
                        transaction.commit();

                    } catch (IllegalStateException e) {
                        // commit throws IllegalStateException once the activity state has been
                        // saved; the navigation is then dropped and only logged.
                        Log.e(TAG, e.toString());
                    }
                }
            }
        }, 150);

    }

    /**
     * CHANNELS keeps only live stations, VIEWS keeps only non-live ones, and ALL keeps every
     * station.
     */
    private enum DashboardFilter {ALL, CHANNELS, VIEWS}

    public DashboardFragment2() {
    }

    private void populateButtons(LayoutInflater inflater, DashboardFilter filter) {
        FlexboxLayout flexboxLayout = (FlexboxLayout) dashboardView.findViewById(R.id.dashboard_kisskiss_flexbox_layout);
        // The list comes from the first channel group of the shared radio result, and the
        // television entry below is inserted into this same list.
        ArrayList<Station> stations = RadioTelveniaApplication.getRadioResult().getChannelGroups().get(0).getStations();

        //Aggiunge alla playlist il canale multiplo
        if (MainActivity.isTelevision()) {
            Station.Builder builder = Station.Builder.create("channels");
            builder.setType("channels");
            builder.setName(getString(R.string.play_channels));
            // Putting the entry at position 0 shifts every real station up by one, which is why
            // tags are reduced by one on television.
            stations.add(0, builder.build());
        }

        for (int i = 0; i < stations.size(); i++) {
            Station station = stations.get(i);

            // Worked cases: with CHANNELS a VideoLive station passes and a Feed does not; with
            // VIEWS it is the reverse; with ALL the second branch holds for every type because
            // filter != VIEWS is true.
            if (
                    filter == DashboardFilter.CHANNELS
                            ? station.type.equals("AudioLive")
                                    || station.type.equals("VideoLive")
                            : filter != DashboardFilter.VIEWS
                                    || !station.type.equals("AudioLive")
                                    && !station.type.equals("VideoLive")
            ) {
                View viewButton = inflater.inflate(R.layout.fragment_dashboard_kiss_kiss_button_layout, flexboxLayout, false);

                FrameLayout buttonLayout = (FrameLayout) viewButton.findViewById(R.id.dashboard_kisskiss_button_layout);
                AppCompatImageView buttonIcon = (AppCompatImageView) viewButton.findViewById(R.id.button_icon);
                AppCompatImageView buttonArrow = (AppCompatImageView) viewButton.findViewById(R.id.button_arrow);
                TextView buttonTextView = (TextView) viewButton.findViewById(R.id.button_textview);


                buttonIcon.setVisibility(View.GONE);

                Log.d(TAG, "getListener i " + i + " " );
                View.OnClickListener listener = getListener(station.type);
                if (listener != null) {
                    // On television the index is reduced by one to undo the offset of the inserted
                    // channels entry: the station at i = 3 gets tag 2, and the channels entry
                    // itself gets -1, which its listener never reads.
                    buttonLayout.setTag(MainActivity.isTelevision() ? i - 1 : i);
                    buttonLayout.setOnClickListener(listener);
                    buttonLayout.setOnFocusChangeListener(focusListener);
                } else {
                    // A type without a listener still has its inflated view added below, but with
                    // the inner button layout gone.
                    buttonLayout.setVisibility(View.GONE);
                }
                // toUpperCase uses the device's default locale.
                buttonTextView.setText(station.name.toUpperCase());
                buttonTextView.setTextColor(MainActivity.tabTextColor);
                flexboxLayout.addView(viewButton);
            }
        }
    }

    public static DashboardFragment2 newInstance() {
        return new DashboardFragment2();
    }

    private void playItemAt(final Integer index) {
        // Does nothing when the host has no play fragment. Otherwise it selects the play tab first
        // and, 300 ms later on the main thread, reads the station list again and hands the station
        // at index to switchStation; an index past the end is logged instead of thrown.
        final PlayFragment playFragment = (PlayFragment) host.getFragmentAt(MainActivity.playTabId);
        if (playFragment != null) {
            host.setSelectedTab(MainActivity.playTabId);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        ArrayList<Station> stations = RadioTelveniaApplication.getRadioResult().getChannelGroups().get(0).getStations();
                        playFragment.switchStation(stations.get(index));
                    } catch (IndexOutOfBoundsException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }, 300);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dashboardView = inflater.inflate(R.layout.fragment_dashboard_kiss_kiss, container, false);

        RadioTelveniaApplication.refreshWasKey();

        // With the VIEWS filter only non-live stations get buttons on this screen.
        populateButtons(inflater, DashboardFilter.VIEWS);

        return dashboardView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with onAttach; the tab-switching listeners and onResume read host, so they rely on
        // the fragment still being attached.
        host = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logs the analytics event on every resume, not only the first display.
        RadioTelveniaApplication.logFirebaseEvent("DASHBOARD_display");

        Log.d(TAG, "onResume");
        // The title is overwritten only when the host's selected tab is menuTabId.
        if (host.getSelectedTab() == MainActivity.menuTabId) {
            AppCompatTextView textViewTitle = (AppCompatTextView) getActivity().findViewById(R.id.main_textview_title);
            textViewTitle.setText(RadioTelveniaApplication.getRadioResult().getRadioName());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The attaching context must implement PlayerHost; any other context fails attachment at
        // once.
        if (context instanceof PlayerHost) {
            host = (PlayerHost) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement PlayerHost");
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

}
