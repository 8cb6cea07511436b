/*
 * Builds a two-tab header and swaps the page below it. Selecting a tab replaces the content of
 * profile_anchor with a new FavoriteFragment or SettingsFragment, under that fragment's tag.
 * onCreateView ends by selecting tab 1, so favorites are shown first, and showPage lets other code
 * switch pages later.
 */
package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.teleromauno.R;

/**
 * The favorites tab: page 0 the settings, page 1 (shown first) the favorite songs. The pages go
 * into profile_anchor through the activity's fragment manager, where MainActivity looks
 * FavoriteFragment up by its FRAGMENT_TAG.
 */
public class ProfileFragment extends Fragment {

    /**
     * Set in onCreateView, so showPage works only once the view exists.
     */
    private TabLayout tabLayout;

    public ProfileFragment() {
        // Required empty public constructor
    }

    public static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        tabLayout = (TabLayout) rootView.findViewById(R.id.profile_tab_layout);
        // The order of the addTab calls fixes the positions, 0 for settings and 1 for favorites,
        // and the listener's position check relies on that order.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.settings_main_title));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_favorites));
        tabLayout.setTabTextColors(MainActivity.tabTextColor, MainActivity.accentColor);
        tabLayout.setSelectedTabIndicatorColor(MainActivity.accentColor);
        // Added after the tabs, so only the selections below show a page.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Fragment page;
                String tag;
                // Any position other than 1 falls to the settings page.
                if (tab.getPosition() == 1) {
                    page = FavoriteFragment.newInstance();
                    tag = FavoriteFragment.FRAGMENT_TAG;
                } else {
                    page = SettingsFragment.newInstance();
                    tag = SettingsFragment.TAG;
                }
                // Each selection builds a new page instance. commitAllowingStateLoss lets the swap
                // happen even after the activity has saved its state, at the cost of losing that
                // swap if the state is restored. Reselecting the current tab does nothing, so the
                // page already shown stays.
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.profile_anchor, page, tag)
                        .commitAllowingStateLoss();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // TabLayout selects tab 0 by itself when the first tab is added, before the listener
        // exists. Selecting tab 1 here is therefore a real change, and it fires onTabSelected,
        // which shows favorites.
        showPage(1);

        return rootView;
    }

    public void showPage(int page) {
        // Only 0 and 1 are valid; getTabAt returns null for any other position.
        tabLayout.getTabAt(page).select();
    }
}
