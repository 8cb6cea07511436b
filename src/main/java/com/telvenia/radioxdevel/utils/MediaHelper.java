/*
 * Sends social links to installed apps and falls back to the browser. Each open method builds an
 * app URL and tries openInApp, which checks AppUtils.isAppInstalled and then fires an ACTION_VIEW
 * intent limited to that package. When either step fails, the web URL goes to
 * MainActivity.openLink. The two full-screen checks read the same activity's window flags and
 * layout.
 */
package com.telvenia.radioxdevel.utils;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.teleromauno.R;

/**
 * Opens the radio's social pages in their apps when installed, otherwise their web addresses
 * through the activity's openLink; also tells whether the video is or can go full screen.
 */
public class MediaHelper {

    private final MainActivity activity;

    public MediaHelper(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * PlayFragment.enterFullScreen sets the window's full-screen flag and exitFullScreen clears
     * it.
     */
    public boolean isFullScreen() {
        // Reads the flag straight from the current window attributes, so the answer is right even
        // when the flag was changed outside this class.
        return (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /**
     * The activity's layout has the full-screen player view that PlayFragment moves the video to.
     */
    public boolean isFullscreenAllowed() {
        return activity.findViewById(R.id.player_view_fullscreen) != null;
    }

    /**
     * The page id opens the page in the app; without one the app shows the web page.
     */
    public void openFacebook(String pageId, String url) {
        // A null or empty pageId uses the facewebmodal form, which hands the web url to the app.
        // Either way the plain url is the browser fallback.
        String appUrl = pageId != null && !pageId.equals("")
                ? "fb://page/" + pageId : "fb://facewebmodal/f?href=" + url;
        if (!openInApp(appUrl, "com.facebook.katana")) {
            activity.openLink(url);
        }
    }

    public void openTiktok(String url) {
        open(url, "com.zhiliaoapp.musically");
    }

    public void openTwitter(String url) {
        open(url, "com.twitter.android");
    }

    public void openYoutube(String url) {
        open(url, "com.google.android.youtube");
    }

    public void openInstagram(String url) {
        open(url, "com.instagram.android");
    }

    /**
     * A chat with the radio's WhatsApp number from the config.
     */
    public void openWhatsapp() {
        // The number is read from the config on each call and placed after the "+" of the
        // international prefix.
        open("https://api.whatsapp.com/send?phone=+"
                + RadioTelveniaApplication.getRadioResult().contactInfo.whatsapp, "com.whatsapp");
    }

    private void open(String url, String packageName) {
        if (!openInApp(url, packageName)) {
            activity.openLink(url);
        }
    }

    private boolean openInApp(String url, String packageName) {
        // Checking the package first avoids firing an intent that would otherwise open a chooser
        // or a different app.
        if (!AppUtils.isAppInstalled(activity, packageName)) {
            return false;
        }
        try {
            // setPackage limits the intent to that app. If the app has no activity for this URL,
            // the exception below turns it into a false result, so the caller falls back to the
            // browser.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(packageName));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
