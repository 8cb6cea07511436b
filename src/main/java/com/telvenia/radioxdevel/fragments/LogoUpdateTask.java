package com.telvenia.radioxdevel.fragments;

import android.graphics.Bitmap;
import android.util.Log;

import e.a.a.a_2;

/**
 * Runs once, part way through a logo animation. It shows the listener's bitmap, or the default
 * logo when that bitmap is null, and may also update the background.
 */
class LogoUpdateTask implements Runnable {

    final LogoAnimationListener listener;

    LogoUpdateTask(LogoAnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {

        Bitmap bitmap = listener.bitmap;
        PlayFragment fragment = listener.fragment;

        // A non-null bitmap becomes both the logo and its tag. A null bitmap uses the
        // "radioLogoTag" tag and the default logo.
        if (bitmap != null) {
            fragment.loadLogoImage(bitmap);

            listener.fragment.logoView.setTag(listener.bitmap);
            listener.fragment.logoImageView.setImageBitmap(listener.bitmap);
            // suppressUpdate is unboxed here, so it must not be null. When it is true, the
            // background is left untouched.
            if (!listener.suppressUpdate) {
                try {
                    // In "bgOnair" mode the background always shows fallbackLogo, whatever the
                    // bitmap is.
                    if (listener.fragment.currentStation.backgroundMode.equals("bgOnair")) {
                        listener.fragment.backgroundImageView.setImageBitmap(listener.fragment.fallbackLogo);
                    } else {
                        a_2.b_2 builder = a_2.b(listener.fragment.l());
                        builder.c(PlayFragment.loadingPlaceholder);
                        builder.d(PlayFragment.errorPlaceholder);
                        builder.a();
                        builder.b(listener.bitmap).b(listener.fragment.backgroundImageView);
                    }
                } catch (Exception | OutOfMemoryError e) {
                    Log.e(PlayFragment.TAG, e.toString());
                }
            }
            Log.d(PlayFragment.TAG, "rotateLogo 6 bitmap not null");

        } else {
            fragment.loadLogoImage(null);

            listener.fragment.logoView.setTag("radioLogoTag");
            listener.fragment.logoImageView.setImageBitmap(PlayFragment.defaultLogo);
            if (!listener.suppressUpdate) {
                try {
                    if (listener.fragment.currentStation.backgroundMode.equals("bgOnair")) {
                        listener.fragment.backgroundImageView.setImageBitmap(listener.fragment.fallbackLogo);
                    } else {
                        a_2.b_2 builder = a_2.b(listener.fragment.l());
                        builder.c(PlayFragment.loadingPlaceholder);
                        builder.d(PlayFragment.errorPlaceholder);
                        builder.a();
                        builder.b(listener.fragment.fallbackLogo).b(listener.fragment.backgroundImageView);
                    }
                } catch (Exception | OutOfMemoryError e) {
                    Log.e(PlayFragment.TAG, e.toString());
                }
            }
            Log.d(PlayFragment.TAG, "rotateLogo 7 bitmap null");

        }
    }
}
