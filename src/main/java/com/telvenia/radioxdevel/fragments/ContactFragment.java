/*
 * Builds a contact screen from the app configuration and the current station: mail, website and
 * WhatsApp rows plus a row of social buttons, each hidden when its value is null, empty or the
 * text "null". onCreateView copies the values into fields, fills and tints the views with colors
 * held in MainActivity, and attaches click listeners that log an analytics event and then either
 * start another app by intent or pass a URL to the host's openLink. The host must implement
 * PlayerHost; onAttach stores it as listener and onDetach clears it. openFacebook chooses between
 * the Facebook app and openLink.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayerHost;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.models.AppConfig;
import com.telvenia.radioxdevel.models.Station;
import com.telvenia.radioxdevel.utils.AppUtils;
import com.telvenia.teleromauno.R;

import org.apache.commons.lang3.StringUtils;

public class ContactFragment extends Fragment {

    public static final String TAG = ContactFragment.class.getSimpleName();

    /**
     * Contact values copied in onCreateView; the click listeners read these fields when tapped, so
     * each holds what the configuration returned the last time the view was created.
     */
    String websiteUrl;
    String mailAddress;
    String whatsappNumber;
    String facebookUrl;
    String telegramUsername;
    String tiktokUrl;
    String twitterUrl;
    String youtubeUrl;
    String instagramUrl;

    View rootView;
    private PlayerHost listener;

    public static ContactFragment newInstance() {
        return new ContactFragment();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_contact, container, false);

        // station is captured by the mail and Facebook listeners, which read contactHtml and the
        // Facebook page id from it at click time rather than now.
        AppConfig appConf = RadioTelveniaApplication.getRadioResult();
        Station station = appConf.getStation();

        websiteUrl = appConf.contactInfo.website;
        mailAddress = appConf.contactInfo.mail;
        whatsappNumber = appConf.contactInfo.whatsapp;
        telegramUsername = appConf.contactInfo.telegram;
        tiktokUrl = station.getTiktokUrl();
        // The page id is read from the station separately when the button is clicked.
        facebookUrl = station.getFacebookUrl();
        twitterUrl = station.getTwitterUrl();
        youtubeUrl = station.getYoutubeUrl();
        instagramUrl = station.getInstagramUrl();

        //--- Layouts
        LinearLayout mailLayout = rootView.findViewById(R.id.contact_mail_layout);
        LinearLayout siteLayout = rootView.findViewById(R.id.contact_site_layout);
        LinearLayout wappLayout = (LinearLayout)rootView.findViewById(R.id.contact_whatsapp_layout);
        LinearLayout socialsLayout =  rootView.findViewById(R.id.contact_socials_layout);

        AppCompatImageView logoImageView = rootView.findViewById(R.id.contact_radio_logo_image_view);
        AppCompatImageView mailIcoImage = (AppCompatImageView) rootView.findViewById(R.id.contact_mail_image_view);
        AppCompatTextView mailAddressText = (AppCompatTextView) rootView.findViewById(R.id.contact_mail_text_view);
        AppCompatImageView webIcoImage = (AppCompatImageView) rootView.findViewById(R.id.contact_site_image_view);
        AppCompatTextView siteAddressText = (AppCompatTextView) rootView.findViewById(R.id.contact_site_text_view);
        AppCompatImageView wappIcoImage = (AppCompatImageView) rootView.findViewById(R.id.contact_whatsapp_image_view);
        AppCompatTextView wappNumberText = (AppCompatTextView) rootView.findViewById(R.id.contact_whatsapp_text_view);
        AppCompatImageButton btnFacebook = rootView.findViewById(R.id.contact_facebook_image_button);
        AppCompatImageButton btnTelegram = rootView.findViewById(R.id.contact_telegram_image_button);
        AppCompatImageButton btnTiktok = rootView.findViewById(R.id.contact_tiktok_image_button);
        AppCompatImageButton btnTwitter = rootView.findViewById(R.id.contact_twitter_image_button);
        AppCompatImageButton btnYoutube = rootView.findViewById(R.id.contact_youtube_image_button);
        AppCompatImageButton btnInstagram = rootView.findViewById(R.id.contact_instagram_image_button);

        //--- Set Radio Logo
        Bitmap radioLogoBitmap = appConf.getContactLogo();
        // The contact logo wins; the general logo is used only when it is null, and if both are
        // null the image view is left with no bitmap.
        if (radioLogoBitmap == null)
            radioLogoBitmap = appConf.getLogo();
        logoImageView.setImageBitmap(radioLogoBitmap);

        //--- Set line Color
        rootView.findViewById(R.id.contact_mail_line).setBackgroundColor(MainActivity.tabTextColor);
        rootView.findViewById(R.id.contact_site_line).setBackgroundColor(MainActivity.tabTextColor);
        rootView.findViewById(R.id.contact_whatsapp_line).setBackgroundColor(MainActivity.tabTextColor);

        //====================================
        //--- Manage Mail
        if (mailAddress != null && !mailAddress.equals("null") && !mailAddress.equals("")) {
            // Every contact value here goes through the same three-way test, so null, empty and
            // the literal text "null" all count as absent. Tapping the mail row does not start a
            // mail app: it replaces the current screen with an HtmlFragment built from the
            // station's contactHtml, and does nothing beyond logging when that HTML is null or
            // "null" or no host is attached.
            mailAddressText.setText(mailAddress);
            mailAddressText.setTextColor(MainActivity.tabTextColor);
            mailIcoImage.setColorFilter(MainActivity.volumeIconBaseColor, PorterDuff.Mode.SRC_IN);
            mailLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    RadioTelveniaApplication.logFirebaseEvent("CONTACTS_send_email");
                    if (station.contactHtml != null && !station.contactHtml.equals("null")) {
                        if (listener != null) {
                            listener.replaceFragment(HtmlFragment.newInstance(station.contactHtml), true);
                        }
                    }
                }
            });

        } else {
            mailLayout.setVisibility(View.GONE);
        }

        //--- Manage Website
        if (websiteUrl != null && !websiteUrl.equals("null") && !websiteUrl.equals("")) {
            siteAddressText.setText(websiteUrl.replaceFirst("^(http[s]?://|http[s]?://)","").replaceFirst("/$", ""));
            siteAddressText.setTextColor(MainActivity.tabTextColor);
            webIcoImage.setColorFilter(MainActivity.volumeIconBaseColor, PorterDuff.Mode.SRC_IN);
            // The logo doubles as a website link, so it only becomes clickable when a website is
            // configured.
            logoImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioTelveniaApplication.logFirebaseEvent("CONTACTS_website");
                    String url = websiteUrl;
                    if (url != null && !url.equals("null")) {
                        // The URL is handed to the host through openLink; this fragment does
                        // not start a browser intent for the website.
                        listener.openLink(url);
                    }
                }
            });
            siteLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    RadioTelveniaApplication.logFirebaseEvent("CONTACTS_website");
                    String url = websiteUrl;
                    if (url != null && !url.equals("null")) {
                        listener.openLink(url);
                    }
                }
            });

        } else {
            siteLayout.setVisibility(View.GONE);
        }

        //--- Manage Whatsapp
        if (whatsappNumber != null && !whatsappNumber.equals("null") && !whatsappNumber.equals("") && !MainActivity.isTelevision()) {
            wappNumberText.setText(whatsappNumber);
            wappNumberText.setTextColor(MainActivity.tabTextColor);
            wappIcoImage.setColorFilter(MainActivity.volumeIconBaseColor, PorterDuff.Mode.SRC_IN);
            wappLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A plus sign is always prepended, so a stored value of 123 becomes
                    // phone=+123; a value that already starts with a plus would produce two.
                    if (AppUtils.isAppInstalled(getContext(), "com.whatsapp")) {
                        if(whatsappNumber != null && !whatsappNumber.equals("null")){
                            RadioTelveniaApplication.logFirebaseEvent("CONTACTS_whatsapp");
                            startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://api.whatsapp.com/send?phone=+" + whatsappNumber)
                            ));
                        }
                    } else {
                        Toast.makeText(
                                getContext(),
                                R.string.contact_whatsapp_not_installed_msg,
                                Toast.LENGTH_SHORT
                        ).show();
                        // Runs after the toast; if no installed app handles the market scheme,
                        // startActivity throws ActivityNotFoundException, which is only logged, so
                        // the user sees the toast alone.
                        try {
                            startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=com.whatsapp")
                            ));
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                }
            });

        }else {
            wappLayout.setVisibility(View.GONE);
        }

        //=================================================
        //--- SocialLayout
        int bckCol = MainActivity.backgroundColor;
        // With a zero backgroundColor the buttons keep the drawables and colors set by the layout;
        // otherwise each gets its contact icon tinted with that color through SRC_IN.
        if (bckCol != 0) {
            btnFacebook.setImageResource(R.drawable.ic_contact_facebook);
            btnFacebook.setColorFilter(bckCol, PorterDuff.Mode.SRC_IN);

            btnTelegram.setImageResource(R.drawable.ic_contact_telegram);
            btnTelegram.setColorFilter(bckCol, PorterDuff.Mode.SRC_IN);

            btnTiktok.setImageResource(R.drawable.ic_contact_tiktok);
            btnTiktok.setColorFilter(bckCol, PorterDuff.Mode.SRC_IN);


            btnTwitter.setImageResource(R.drawable.ic_contact_twitter);
            btnTwitter.setColorFilter(bckCol, PorterDuff.Mode.SRC_IN);

            btnYoutube.setImageResource(R.drawable.ic_contact_youtube_2);
            btnYoutube.setColorFilter(bckCol, PorterDuff.Mode.SRC_IN);

            btnInstagram.setImageResource(R.drawable.ic_contact_instagram_4);
            btnInstagram.setColorFilter(bckCol, PorterDuff.Mode.SRC_IN);

        }

        //--- TikTok
        if (tiktokUrl != null && !tiktokUrl.equals("null") && !tiktokUrl.equals("")) {
            // The intent is limited with setPackage to the checked package; if that package is
            // absent or no activity in it matches, startTikTok stays false and the URL goes to
            // openLink instead.
            btnTiktok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RadioTelveniaApplication.logFirebaseEvent("CONTACTS_tiktok");
                    boolean startTikTok = false;
                    if (AppUtils.isAppInstalled(getContext(), "com.zhiliaoapp.musically")) {
                        try {
                            Intent tiktokApp = new Intent(Intent.ACTION_VIEW, Uri.parse(tiktokUrl));
                            tiktokApp.setPackage("com.zhiliaoapp.musically");
                            startActivity(tiktokApp);
                            startTikTok = true;
                        } catch (ActivityNotFoundException ignored) {}
                    }
                    if (!startTikTok)
                        listener.openLink(tiktokUrl);
                }
            });
        } else {
            btnTiktok.setVisibility(View.GONE);
        }

        //--- Facebook
        if (facebookUrl != null && !facebookUrl.equals("null") && !facebookUrl.equals("")) {
            btnFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RadioTelveniaApplication.logFirebaseEvent("CONTACTS_facebook");
                    // The page id is fetched at click time and may be null or empty, which
                    // openFacebook handles by falling back to the URL form.
                    openFacebook(facebookUrl, station.getFacebookPageId());
                }
            });
        } else {
            btnFacebook.setVisibility(View.GONE);
        }

        //--- Telegram
        if (telegramUsername != null && !telegramUsername.equals("null") && !telegramUsername.equals("")) {
            btnTelegram.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RadioTelveniaApplication.logFirebaseEvent("CONTACTS_telegram");
                    // Unlike TikTok, Twitter and Instagram there is no web fallback: when the app
                    // is missing only a toast is shown, and a failed launch is only logged.
                    if (AppUtils.isAppInstalled(getContext(), "org.telegram.messenger")) {
                        try {
                            Intent myIntent = new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("tg://resolve?domain=" + telegramUsername)
                            );
                            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(myIntent);
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, e.toString());
                        }
                    } else {
                        Toast.makeText(getContext(), "Telegram is not Installed.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            btnTelegram.setVisibility(View.GONE);
        }

        //--- Twitter
        if (twitterUrl != null && !twitterUrl.equals("null") && !twitterUrl.equals("")) {
            btnTwitter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RadioTelveniaApplication.logFirebaseEvent("CONTACTS_twitter");
                    boolean startTwitter = false;
                    // Takes everything after the first "twitter.com/", so a URL ending in that
                    // text plus a name yields the name; if the text is absent commons-lang3
                    // returns an empty string and the app is asked for an empty screen name.
                    String screenName = StringUtils.substringAfter(twitterUrl, "twitter.com/");
                    if (AppUtils.isAppInstalled(getContext(), "com.twitter.android")) {
                        try {
                            Intent intent = new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("twitter://user?screen_name=" + screenName)
                            );
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            startTwitter = true;
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                    // Reached when the app is missing or its launch threw, so the browser path
                    // covers both cases.
                    if (!startTwitter)
                        listener.openLink(twitterUrl);
                }
            });
        } else {
            btnTwitter.setVisibility(View.GONE);
        }

        //--- Youtube
        if (youtubeUrl != null && !youtubeUrl.equals("null") && !youtubeUrl.equals("")) {
            btnYoutube.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RadioTelveniaApplication.logFirebaseEvent("CONTACTS_youtube");
                    // YouTube has no app check; the URL always goes to the host through openLink.
                    String url = youtubeUrl;
                    if (url != null && !url.equals("null")) {
                        listener.openLink(url);
                    }
                }
            });
        } else {
            btnYoutube.setVisibility(View.GONE);
        }

        //--- Instagram
        if (instagramUrl != null && !instagramUrl.equals("null") && !instagramUrl.equals("")) {
            btnInstagram.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RadioTelveniaApplication.logFirebaseEvent("CONTACTS_instagram");
                    boolean startInstagram = false;
                    // Same app-then-web pattern as TikTok: an intent restricted to the checked
                    // package, falling back to openLink when it is missing or cannot resolve.
                    if (AppUtils.isAppInstalled(getContext(), "com.instagram.android")) {
                        try {
                            Intent instagramApp = new Intent(Intent.ACTION_VIEW, Uri.parse(instagramUrl));
                            instagramApp.setPackage("com.instagram.android");
                            startActivity(instagramApp);
                            startInstagram = true;
                        } catch (ActivityNotFoundException ignored) {}
                    }
                    if (!startInstagram)
                        listener.openLink(instagramUrl);
                }
            });
        } else {
            btnInstagram.setVisibility(View.GONE);
        }

        //--- Options Visibility
        if ( (facebookUrl == null || facebookUrl.equals("null") || facebookUrl.equals("")) &&
            (telegramUsername == null || telegramUsername.equals("null") || telegramUsername.equals("")) &&
            (tiktokUrl == null || tiktokUrl.equals("null") || tiktokUrl.equals("")) &&
            (twitterUrl == null || twitterUrl.equals("null") || twitterUrl.equals("")) &&
            (youtubeUrl == null || youtubeUrl.equals("null") || youtubeUrl.equals("")) &&
            (instagramUrl == null || instagramUrl.equals("null") || instagramUrl.equals("")) ) {
            // INVISIBLE keeps the row's space in the layout, unlike the GONE used for single
            // buttons; the follow label is tinted only when at least one social button remains.
            socialsLayout.setVisibility(View.INVISIBLE);
        } else {
            ((AppCompatTextView)rootView.findViewById(R.id.contact_follow_text_view)).setTextColor(MainActivity.tabTextColor);
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logged on every resume, so returning to this screen counts again, not only its first
        // creation.
        RadioTelveniaApplication.logFirebaseEvent("CONTACTS_display");
    }

    /**
     * Opens a Facebook page in the Facebook app when it is installed and enabled, preferring the
     * numeric page id when one is given and otherwise wrapping url in a web-view link; every other
     * case, including a missing package, goes to the host's openLink.
     */
    public void openFacebook(String url, String pageId) {
        try {
            // getApplicationInfo throws NameNotFoundException when the package is not installed,
            // which lands in the catch below; the NullPointerException there also covers
            // getContext() returning null once the fragment is detached.
            ApplicationInfo ai = getContext().getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            Intent intent;
            if (ai.enabled && pageId != null && !pageId.equals("")) {
                Log.d(TAG, "startFacebookIntent 1 pageId " + pageId);
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + pageId));
            } else if (ai.enabled) {
                Log.d(TAG, "startFacebookIntent 2 url " + url);
                // The URL is appended as is after href=, without encoding.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://facewebmodal/f?href=" + url));
            } else {
                // if the Facebook app is disabled
                Log.d(TAG, "startFacebookIntent 3");
                listener.openLink(url);
                return;
            }
            this.startActivity(intent);
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            Log.d(TAG, "startFacebookIntent 4");
            listener.openLink(url);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast at attach time so every listener use below can assume a PlayerHost while
        // attached.
        if (context instanceof PlayerHost) {
            listener = (PlayerHost) context;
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
