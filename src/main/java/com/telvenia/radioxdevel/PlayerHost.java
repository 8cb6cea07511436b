/*
 * Declares what a host screen must provide: fragment lookup and switching, screen-size and feature
 * queries, the level meter, record details, the playback notification and the media session. It
 * holds no state or code of its own, so every behaviour comes from the class that implements it,
 * and getMainActivity gives callers the concrete activity behind the interface.
 */
package com.telvenia.radioxdevel;

import android.app.Notification;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.telvenia.radioxdevel.models.ChartEntry;
import com.telvenia.radioxdevel.utils.MediaHelper;

public interface PlayerHost {
    MainActivity getMainActivity();
    Fragment getFragmentAt(int position);
    void showFragment(Fragment fragment);
    /**
     * addToBackStack is a boxed Boolean, so a caller may pass null; how that case is treated is up
     * to the implementing class.
     */
    void replaceFragment(Fragment fragment, Boolean addToBackStack);

    void openLink(String url);

    Boolean isTablet();
    Boolean isTallScreen();
    Boolean isMeterEnabled();
    Boolean isAppPaused();
    void setSelectedTab(int selectedTabPosition);
    void logFacebookEvent(String event);
    void confirmDeleteSong(RecyclerView.ViewHolder holder);
    Boolean hasRotatingBanners(String caller);
    ViewPager getViewPager();

    void startMeter();
    void showRecordDetail(ChartEntry track, Boolean isWebRadio);
    MediaHelper getMediaHelper();
    Boolean hasAdMobId();
    Boolean isAutoplayEnabled();

    void reloadPages();
    void refreshFavorites();
    Notification buildNotification();
    void stopMeter();
    int getSelectedTab();
    void refreshMediaSession();

}
