/*
 * Shows a menu of up to eight cards, for channels, last songs, planning, news, podcast, video
 * podcast and two JSON feeds, each visible only when the radio result holds its data. onCreateView
 * finds the views, styles them, and wires clicks that swap a screen into the parent fragment's
 * menu_wrapper_anchor. It then sets each card's visibility and records each visible section as one
 * bit in activeSections. When that mask holds exactly one of the five lowest bits, the section
 * opens directly in place of the menu. host is set in onAttach and cleared in onDetach, and it
 * serves the channel picker and the title check in onResume.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.PlayerHost;
import com.telvenia.radioxdevel.utils.ImageUtils;
import com.telvenia.teleromauno.R;

public class MenuFragment2 extends Fragment {
    /**
     * Tag for the error line logged by replaceFragment.
     */
    public final static String TAG = MenuFragment2.class.getSimpleName();



    View rootView;
    /**
     * Each section has four views. The card takes focus and clicks, the inner layout gets the menu
     * background, and the icon and the label get the tint. All of them are looked up in
     * onCreateView.
     */
    CardView channelsCardView;
    CardView lastSongsCardView;
    CardView planningCardView;
    CardView newsCardView;
    CardView podcastCardView;
    CardView videoPodcastCardView;
    CardView jsonFeed1CardView;
    CardView jsonFeed2CardView;

    LinearLayout channelsLayout;
    LinearLayout lastSongsLayout;
    LinearLayout planningLayout;
    LinearLayout newsLayout;
    LinearLayout podcastLayout;
    LinearLayout videoPodcastLayout;
    LinearLayout jsonFeed1Layout;
    LinearLayout jsonFeed2Layout;

    AppCompatImageView channelsImageView;
    AppCompatImageView lastSongsImageView;
    AppCompatImageView planningImageView;
    AppCompatImageView newsImageView;
    AppCompatImageView podcastImageView;
    AppCompatImageView videoPodcastImageView;
    AppCompatImageView jsonFeed1ImageView;
    AppCompatImageView jsonFeed2ImageView;

    AppCompatTextView channelsTextView;
    AppCompatTextView lastSongsTextView;
    AppCompatTextView planningTextView;
    AppCompatTextView newsTextView;
    AppCompatTextView podcastTextView;
    AppCompatTextView videoPodcastTextView;
    AppCompatTextView jsonFeed1TextView;
    AppCompatTextView jsonFeed2TextView;

    private PlayerHost host;

    /**
     * Expects the focused view to be a ViewGroup and acts only on television. On focus its first
     * child turns accentDarkColor, and on blur it gets a fresh menu-item background from
     * ImageUtils. It is registered on all eight cards.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (MainActivity.isTelevision()) {
                View background = ((ViewGroup) v).getChildAt(0);
                if (hasFocus) {
                    background.setBackgroundColor(MainActivity.accentDarkColor);
                } else {
                    background.setBackground(ImageUtils.getMenuItemBackground());
                }
            }
        }
    };

    public MenuFragment2() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment MenuFragment2.
     */
    public static MenuFragment2 newInstance() {
        return new MenuFragment2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_menu, container, false);
        channelsCardView = (CardView) rootView.findViewById(R.id.menu_channels_card_view);
        lastSongsCardView = (CardView) rootView.findViewById(R.id.menu_last_songs_card_view);
        planningCardView = (CardView) rootView.findViewById(R.id.menu_planning_card_view);
        newsCardView = (CardView) rootView.findViewById(R.id.menu_news_card_view);
        podcastCardView = (CardView) rootView.findViewById(R.id.menu_podcast_card_view);
        videoPodcastCardView = (CardView) rootView.findViewById(R.id.menu_video_podcast_card_view);
        jsonFeed1CardView = (CardView) rootView.findViewById(R.id.menu_jsonfeed1_card_view);
        jsonFeed2CardView = (CardView) rootView.findViewById(R.id.menu_jsonfeed2_card_view);

        channelsLayout = (LinearLayout) rootView.findViewById(R.id.menu_channels_layout_view);
        lastSongsLayout = (LinearLayout) rootView.findViewById(R.id.menu_last_songs_layout_view);
        planningLayout = (LinearLayout) rootView.findViewById(R.id.menu_planning_layout_view);
        newsLayout = (LinearLayout) rootView.findViewById(R.id.menu_news_layout_view);
        podcastLayout = (LinearLayout) rootView.findViewById(R.id.menu_podcast_layout_view);
        videoPodcastLayout = (LinearLayout) rootView.findViewById(R.id.menu_video_podcast_layout_view);
        jsonFeed1Layout = (LinearLayout) rootView.findViewById(R.id.menu_jsonfeed1_layout_view);
        jsonFeed2Layout = (LinearLayout) rootView.findViewById(R.id.menu_jsonfeed2_layout_view);

        channelsImageView = (AppCompatImageView) rootView.findViewById(R.id.menu_channels_imageview);
        lastSongsImageView = (AppCompatImageView) rootView.findViewById(R.id.menu_last_songs_imageview);
        planningImageView = (AppCompatImageView) rootView.findViewById(R.id.menu_planning_imageview);
        newsImageView = (AppCompatImageView) rootView.findViewById(R.id.menu_news_imageview);
        podcastImageView = (AppCompatImageView) rootView.findViewById(R.id.menu_podcast_imageview);
        videoPodcastImageView = (AppCompatImageView) rootView.findViewById(R.id.menu_video_podcast_imageview);
        jsonFeed1ImageView = (AppCompatImageView) rootView.findViewById(R.id.menu_jsonfeed1_imageview);
        jsonFeed2ImageView = (AppCompatImageView) rootView.findViewById(R.id.menu_jsonfeed2_imageview);

        channelsTextView = (AppCompatTextView) rootView.findViewById((R.id.menu_channels_textview));
        lastSongsTextView = (AppCompatTextView) rootView.findViewById((R.id.menu_last_songs_textview));
        planningTextView = (AppCompatTextView) rootView.findViewById((R.id.menu_planning_textview));
        newsTextView = (AppCompatTextView) rootView.findViewById((R.id.menu_news_textview));
        podcastTextView = (AppCompatTextView) rootView.findViewById((R.id.menu_podcast_textview));
        videoPodcastTextView = (AppCompatTextView) rootView.findViewById((R.id.menu_video_podcast_textview));
        jsonFeed1TextView = (AppCompatTextView) rootView.findViewById((R.id.menu_jsonfeed1_textview));
        jsonFeed2TextView = (AppCompatTextView) rootView.findViewById((R.id.menu_jsonfeed2_textview));

        // Styling is applied to every card before visibility is decided, so cards that end up
        // hidden are styled as well.
        channelsLayout.setBackground(ImageUtils.getMenuItemBackground());
        lastSongsLayout.setBackground(ImageUtils.getMenuItemBackground());
        planningLayout.setBackground(ImageUtils.getMenuItemBackground());
        newsLayout.setBackground(ImageUtils.getMenuItemBackground());
        podcastLayout.setBackground(ImageUtils.getMenuItemBackground());
        videoPodcastLayout.setBackground(ImageUtils.getMenuItemBackground());
        jsonFeed1Layout.setBackground(ImageUtils.getMenuItemBackground());
        jsonFeed2Layout.setBackground(ImageUtils.getMenuItemBackground());

        // SRC_IN keeps each icon's shape and fills it with tvTabBarColor, the same colour the
        // labels get below.
        channelsImageView.setColorFilter(MainActivity.tvTabBarColor, PorterDuff.Mode.SRC_IN);
        lastSongsImageView.setColorFilter(MainActivity.tvTabBarColor, PorterDuff.Mode.SRC_IN);
        planningImageView.setColorFilter(MainActivity.tvTabBarColor, PorterDuff.Mode.SRC_IN);
        newsImageView.setColorFilter(MainActivity.tvTabBarColor, PorterDuff.Mode.SRC_IN);
        podcastImageView.setColorFilter(MainActivity.tvTabBarColor, PorterDuff.Mode.SRC_IN);
        videoPodcastImageView.setColorFilter(MainActivity.tvTabBarColor, PorterDuff.Mode.SRC_IN);
        jsonFeed1ImageView.setColorFilter(MainActivity.tvTabBarColor, PorterDuff.Mode.SRC_IN);
        jsonFeed2ImageView.setColorFilter(MainActivity.tvTabBarColor, PorterDuff.Mode.SRC_IN);

        channelsCardView.setOnFocusChangeListener(focusListener);
        lastSongsCardView.setOnFocusChangeListener(focusListener);
        planningCardView.setOnFocusChangeListener(focusListener);
        newsCardView.setOnFocusChangeListener(focusListener);
        podcastCardView.setOnFocusChangeListener(focusListener);
        videoPodcastCardView.setOnFocusChangeListener(focusListener);
        jsonFeed1CardView.setOnFocusChangeListener(focusListener);
        jsonFeed2CardView.setOnFocusChangeListener(focusListener);

        channelsTextView.setTextColor(MainActivity.tvTabBarColor);
        lastSongsTextView.setTextColor(MainActivity.tvTabBarColor);
        planningTextView.setTextColor(MainActivity.tvTabBarColor);
        newsTextView.setTextColor(MainActivity.tvTabBarColor);
        podcastTextView.setTextColor(MainActivity.tvTabBarColor);
        videoPodcastTextView.setTextColor(MainActivity.tvTabBarColor);
        jsonFeed1TextView.setTextColor(MainActivity.tvTabBarColor);
        jsonFeed2TextView.setTextColor(MainActivity.tvTabBarColor);

        channelsCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The channels card opens no screen of its own. It asks the play tab's fragment to
                // show its picker and passes it the tapped view. If host has no fragment at that
                // tab, the tap does nothing.
                PlayFragment playFragment = (PlayFragment) host.getFragmentAt(MainActivity.playTabId);
                if (playFragment != null){
                    playFragment.showChannelPicker(view);
                }
            }
        });

        // Taps go through showFragment, which also passes the class name to addToBackStack(). The automatic
        // single-section open below does not, except for podcasts.
        lastSongsCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens MenuFragment, the same class the single-section path opens for bit 0b1.
                showFragment(MenuFragment.newInstance());
            }
        });

        planningCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragment(PlanningFragment.newInstance());
            }
        });

        newsCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragment(NewsCategoryFragment.newInstance());
            }
        });

        podcastCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragment(PodcastFragment.newInstance());
            }
        });

        videoPodcastCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragment(VideoPodcastFragment.newInstance());
            }
        });

        jsonFeed1CardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The feed is read from the radio result at tap time. Both feed cards open
                // PodcastCategoryFragment, so their tags and back stack names are the same.
                showFragment(PodcastCategoryFragment.newInstance(RadioTelveniaApplication.getRadioResult().getJsonFeed1()));
            }
        });

        jsonFeed2CardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragment(PodcastCategoryFragment.newInstance(RadioTelveniaApplication.getRadioResult().getJsonFeed2()));
            }
        });


        // One bit per visible section; a single visible section is opened directly
        int activeSections = 0;


        // Hides the card when there is no last-songs entry or its url is empty. equals is called
        // on url, so a non-null entry needs a non-null url.
        if ((RadioTelveniaApplication.getRadioResult().getLastSongs() == null) || (RadioTelveniaApplication.getRadioResult().getLastSongs().url.equals(""))) {
            lastSongsCardView.setVisibility(View.GONE);
        } else {
            // Bit map: 0b1 last songs, 0b10 planning, 0b100 news, 0b1000 podcast, 0b10000 video
            // podcast, 0b100000 feed 1, 0b1000000 feed 2.
            activeSections|= 0b1;
            lastSongsCardView.setVisibility(View.VISIBLE);
        }

        if ((RadioTelveniaApplication.getRadioResult().getPlanningStation() == null)) {
            planningCardView.setVisibility(View.GONE);
        } else {
            activeSections|= 0b10;
            planningCardView.setVisibility(View.VISIBLE);
        }

        if ((RadioTelveniaApplication.getRadioResult().getNewsCategory() == null)) {
            newsCardView.setVisibility(View.GONE);
        } else {
            activeSections|= 0b100;
            newsCardView.setVisibility(View.VISIBLE);
        }

        if ((RadioTelveniaApplication.getRadioResult().getPodcastStation() == null)) {
            podcastCardView.setVisibility(View.GONE);
        } else {
            activeSections|= 0b1000;
            podcastCardView.setVisibility(View.VISIBLE);
            // The label comes from the podcast station's name. The video podcast and both feeds
            // set their labels the same way below.
            podcastTextView.setText(RadioTelveniaApplication.getRadioResult().getPodcastStation().name);
        }

        if ((RadioTelveniaApplication.getRadioResult().getVideoPodcast() == null)) {
            videoPodcastCardView.setVisibility(View.GONE);
        } else {
            activeSections|= 0b10000;
            videoPodcastCardView.setVisibility(View.VISIBLE);
            videoPodcastTextView.setText(RadioTelveniaApplication.getRadioResult().getVideoPodcast().name);
        }

        if ((RadioTelveniaApplication.getRadioResult().getJsonFeed1() == null)) {
            jsonFeed1CardView.setVisibility(View.GONE);
        } else {
            activeSections|= 0b100000;
            jsonFeed1CardView.setVisibility(View.VISIBLE);
            jsonFeed1TextView.setText(RadioTelveniaApplication.getRadioResult().getJsonFeed1().name);
        }

        if ((RadioTelveniaApplication.getRadioResult().getJsonFeed2() == null)) {
            jsonFeed2CardView.setVisibility(View.GONE);
        } else {
            activeSections|= 0b1000000;
            jsonFeed2CardView.setVisibility(View.VISIBLE);
            jsonFeed2TextView.setText(RadioTelveniaApplication.getRadioResult().getJsonFeed2().name);
        }

        // Shown only on television with more than one channel. getAllChannels() is not null-checked
        // here.
        if (RadioTelveniaApplication.getRadioResult().getAllChannels().size() > 1  && MainActivity.isTelevision()) {
            // The channels card adds no bit to activeSections, so it neither blocks nor starts the
            // single-section open.
            channelsCardView.setVisibility(View.VISIBLE);
        } else {
            channelsCardView.setVisibility(View.GONE);
        }

        Fragment sectionFragment = null;
        // Only a mask with exactly one of the five lowest bits set opens a section. Planning alone
        // gives 0b10 and opens PlanningFragment. Planning plus news gives 0b110 (6), no case
        // matches, and the menu stays. A lone feed (0b100000 or 0b1000000) or no section at all
        // (0) also leaves the menu showing.
        switch (activeSections) {
            case 0b1:
                sectionFragment = MenuFragment.newInstance();
                // addStack is false, so addToBackStack() is not called. The replacement goes into
                // menu_wrapper_anchor, the container MenuWrapperFragment put this fragment in.
                replaceFragment(sectionFragment, false);
                break;
            case 0b10:
                sectionFragment = PlanningFragment.newInstance();
                replaceFragment(sectionFragment, false);
                break;
            case 0b100:
                sectionFragment = NewsCategoryFragment.newInstance();
                replaceFragment(sectionFragment, false);
                break;
            case 0b1000:
                // A podcast alone opens after 1000 ms through showFragment, unlike the other
                // cases. The Handler runs on the thread that ran onCreateView. By then the
                // fragment may be detached; replaceFragment checks getParentFragment() and catches
                // IllegalStateException.
                new Handler().postDelayed(() -> showPodcast(), 1000);
                break;
            case 0b10000:
                sectionFragment = VideoPodcastFragment.newInstance();
                replaceFragment(sectionFragment, false);
                break;
        }
        // Returned even when a section is about to replace this fragment, because commit() only
        // schedules the transaction and it runs after this method returns.
        return rootView;
    }

    /**
     * Adds to the back stack, so Back from the opened screen returns to this menu.
     */
    private void showFragment(Fragment fragment) {
        replaceFragment(fragment, true);
    }

    /**
     * Does nothing when getParentFragment() is null. An IllegalStateException is logged and that replacement is
     * dropped. When addStack is true, the class simple name is passed to addToBackStack().
     */
    private void replaceFragment(Fragment fragment, boolean addStack) {
        if (getParentFragment() != null) {
            try {
                // The parent's child manager owns menu_wrapper_anchor, so the new screen takes
                // this fragment's place instead of being nested inside it.
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.menu_wrapper_anchor, fragment, fragment.getClass().getSimpleName());
                if (addStack) {
                    transaction.addToBackStack(fragment.getClass().getSimpleName());
                }
                // commit() throws IllegalStateException if the state has already been saved. The
                // catch below turns that into a log line.
                transaction.commit();
            } catch (IllegalStateException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Target of the delayed single-podcast open. Unlike the other single-section cases, it puts
     * the podcast screen on the back stack.
     */
    private void showPodcast() {
        showFragment(PodcastFragment.newInstance());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach. onResume and the channel click both dereference host.
        host = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title view is looked up in the activity's layout, not in rootView, and the cast
        // requires it to be an AppCompatTextView.
        TextView title = (AppCompatTextView) getActivity().findViewById(R.id.main_textview_title);
        // The title is set only when host.getSelectedTab() equals MainActivity.menuTabId;
        // otherwise it is left as it was. host is set in onAttach, which runs before resume.
        if (host.getSelectedTab() == MainActivity.menuTabId){
            title.setText(R.string.tab_menu_name);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stops the fragment from attaching to any context that is not a PlayerHost.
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
}
