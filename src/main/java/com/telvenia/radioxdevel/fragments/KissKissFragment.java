/*
 * Builds a flexbox of contact buttons, one per KissKissItem: a fixed selfie entry and a fixed
 * WhatsApp entry come first, then the station's own items. The type string of each item chooses
 * both an icon and a click listener through two matching switches, and a type that neither switch
 * knows leaves that button's frame hidden. Social clicks pass the station's links to the host's
 * media helper, while the selfie button swaps a SelfieFragment into the parent fragment's
 * container. onAttach sets host before any click can arrive, and onCreateView reads the station
 * before populateButtons uses it.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.flexbox.FlexboxLayout;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.PlayerHost;
import com.telvenia.radioxdevel.models.KissKissItem;
import com.telvenia.radioxdevel.models.Station;
import com.telvenia.teleromauno.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link KissKissFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class KissKissFragment extends Fragment {
    /**
     * Tag for the debug line written in onResume.
     */
    public final static String TAG = KissKissFragment.class.getSimpleName();

    /**
     * Set in onAttach and cleared in onDetach. Every social click listener calls
     * host.getMediaHelper(), so those clicks depend on the fragment being attached.
     */
    private PlayerHost host;

    View rootView;
    /**
     * Taken from the application's radio result in onCreateView. The listeners read its links when
     * a click happens, not when the buttons are built.
     */
    Station station;

    /**
     * Acts only on television. On focus it paints the focused view's parent with the rounded focus
     * drawable, and on blur resource 0 removes that background again.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (MainActivity.isTelevision()) {
                if (hasFocus) {
                    ((View) v.getParent()).setBackgroundResource(R.drawable.focus_background_rounded);
                } else {
                    ((View) v.getParent()).setBackgroundResource(0);
                }
            }
        }
    };

    public KissKissFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment KissKissFragment.
     */
    public static KissKissFragment newInstance() {
        return new KissKissFragment();
    }

    /**
     * Each of the six social listeners below sends one station field to the matching media-helper
     * method. Facebook gets both the page id and the URL, and WhatsApp gets none. Every button of
     * a given type shares one listener instance.
     */
    View.OnClickListener facebookClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            host.getMediaHelper().openFacebook(station.getFacebookPageId(), station.getFacebookUrl());
        }
    };

    View.OnClickListener tiktokClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            host.getMediaHelper().openTiktok(station.getTiktokUrl());
        }
    };

    View.OnClickListener twitterClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            host.getMediaHelper().openTwitter(station.getTwitterUrl());
        }
    };

    View.OnClickListener youtubeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            host.getMediaHelper().openYoutube(station.getYoutubeUrl());
        }
    };

    View.OnClickListener instagramClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            host.getMediaHelper().openInstagram(station.getInstagramUrl());
        }
    };

    View.OnClickListener whatsappClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            host.getMediaHelper().openWhatsapp();
        }
    };

    /**
     * Targets R.id.media_wrapper_anchor, the container MediaWrapperFragment put this fragment in.
     * SelfieFragment.TAG is used both as the tag and as the name given to addToBackStack().
     */
    View.OnClickListener selfieClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RadioTelveniaApplication.logFirebaseEvent("MEDIA_selfie");
            // Uses the parent fragment's child manager, so the selfie screen takes the place of
            // this whole fragment. It is on the back stack, so Back pops it and brings this
            // fragment back.
            FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
            String tag = SelfieFragment.TAG;
            Fragment fragment = SelfieFragment.newInstance();
            transaction.replace(R.id.media_wrapper_anchor, fragment, tag);
            transaction.addToBackStack(tag);
            transaction.commit();
        }
    };

    /**
     * Must accept the same strings as getClickListenerForType. populateButtons asks for an icon
     * only after a listener was found, so from there the -1 fallback is not reached. "instagram"
     * and "instragram" give the same icon. A null type throws NullPointerException in the string
     * switch.
     */
    private int getIconResource(String type) {
        switch (type) {
            case "facebook":
                return R.drawable.ic_contact_facebook;
            case "twitter":
                return R.drawable.ic_contact_twitter;
            case "tiktok":
                return R.drawable.ic_contact_tiktok_2;
            case "youtube":
                return R.drawable.ic_contact_youtube_2;
            case "instagram":
            case "instragram":
                return R.drawable.ic_contact_instagram_3;
            case "whatsapp":
                return R.drawable.ic_dashboard_whatsapp;
            case "selfie":
                return R.drawable.ic_ms_camera_fill;
        }
        return -1;
    }

    /**
     * Returns null for any type it does not list, for example "linkedin", and populateButtons
     * reads that null as hide this frame. A new type has to be added here and in getIconResource.
     */
    private View.OnClickListener getClickListenerForType(String type) {
        switch (type) {
            case "facebook":
                return facebookClickListener;
            case "twitter":
                return twitterClickListener;
            case "tiktok":
                return tiktokClickListener;
            case "youtube":
                return youtubeClickListener;
            case "instagram":
            case "instragram":
                return instagramClickListener;
            case "whatsapp":
                return whatsappClickListener;
            case "selfie":
                return selfieClickListener;
        }
        return null;
    }

    /**
     * Needs rootView and station, which onCreateView sets just before calling it. Buttons appear
     * in list order: selfie, WhatsApp, then the station items. A station item of type "whatsapp"
     * therefore adds a second WhatsApp button.
     */
    private void populateButtons(LayoutInflater inflater) {
        FlexboxLayout flexboxLayout = (FlexboxLayout) rootView.findViewById(R.id.dashboard_kisskiss_flexbox_layout);
        List<KissKissItem> items = new ArrayList<>();
        items.add(KissKissItem.Builder.ofType("selfie").build());
        items.add(KissKissItem.Builder.ofType("whatsapp").build());
        // ArrayList.addAll throws on a null collection, so the station must supply a list. An
        // empty list leaves only the two fixed buttons.
        items.addAll(station.getKissKissItems());
        for (int i = 0; i < items.size(); i++) {
            KissKissItem item = items.get(i);
            // The flexbox is passed only to supply layout params; with attachToRoot false, the
            // button is attached by addView at the end of the loop.
            View newButton = inflater.inflate(R.layout.fragment_dashboard_kiss_kiss_button_layout, flexboxLayout,
                    false);

            FrameLayout frameLayout = (FrameLayout) newButton.findViewById(R.id.dashboard_kisskiss_button_layout);
            AppCompatImageView buttonIcon = (AppCompatImageView) newButton.findViewById(R.id.button_icon);
            AppCompatImageView buttonArrow = (AppCompatImageView) newButton.findViewById(R.id.button_arrow);
            TextView buttonTextView = (TextView) newButton.findViewById(R.id.button_textview);
            View.OnClickListener clickListener = getClickListenerForType(item.type);
            if (clickListener != null) {
                // The tag is the index in the combined list, for example 0 for selfie, 1 for
                // WhatsApp and 2 for the first station item.
                frameLayout.setTag(i);
                frameLayout.setOnClickListener(clickListener);
                frameLayout.setOnFocusChangeListener(focusListener);
                buttonIcon.setImageResource(getIconResource(item.type));
                // SRC_IN keeps the icon's shape and fills it with backgroundColor, and the icon's
                // background drawable is filled with tabTextColor the same way.
                buttonIcon.setColorFilter(MainActivity.backgroundColor, PorterDuff.Mode.SRC_IN);
                buttonIcon.getBackground().setColorFilter(MainActivity.tabTextColor, PorterDuff.Mode.SRC_IN);
            } else {
                // An unknown type still gets its label and is still added to the flexbox; only the
                // frame holding the icon and the listener is hidden.
                frameLayout.setVisibility(View.GONE);
            }
            // The label is the raw type upper-cased, so "tiktok" shows as "TIKTOK".
            buttonTextView.setText(item.type.toUpperCase());
            buttonTextView.setTextColor(MainActivity.tabTextColor);
            flexboxLayout.addView(newButton);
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_dashboard_kiss_kiss, container, false);
        // Has to come before populateButtons, which reads the station's items and links.
        station = RadioTelveniaApplication.getRadioResult().getStation();
        populateButtons(inflater);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlayerHost) {
            host = (PlayerHost) context;
        } else {
            // Stops the fragment from attaching to any context that is not a PlayerHost.
            throw new RuntimeException(context.toString()
                    + " must implement PlayerHost");
        }
    }
}
