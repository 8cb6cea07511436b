/*
 * Runs from the listener's Handler partway through the logo animation and applies the listener's
 * bitmap to the fragment's logo, playbar logo and background. A non-null bitmap is shown in the
 * logo and also stored as the logo view's tag. A null bitmap clears the logo, tags the view with a
 * fixed string and puts the default logo in the playbar. Unless suppressUpdate is set, the
 * background is then replaced as well.
 */
package com.telvenia.radioxdevel.fragments;

import android.graphics.Bitmap;
import android.util.Log;

import jp.wasabeef.blurry.Blurry;

class LogoUpdateTask implements Runnable {

    final LogoAnimationListener listener;

    LogoUpdateTask(LogoAnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {

        Bitmap bitmap = listener.bitmap;
        PlayFragment fragment = listener.fragment;

        if (bitmap != null) {
            fragment.loadLogoImage(bitmap);

            // The tag holds the bitmap now shown; the null branch stores a string here instead.
            listener.fragment.radioLogoView.setTag(listener.bitmap);
            listener.fragment.playbarLogo.setImageBitmap(listener.bitmap);
            if (!listener.suppressUpdate) {
                try {
                    // In "bgOnair" mode the background always shows backgroundBitmap, whatever the
                    // bitmap is.
                    if (listener.fragment.currentStation.backgroundMode.equals("bgOnair")) {
                        listener.fragment.logoBgView.setImageBitmap(listener.fragment.backgroundBitmap);
                    } else {
                        // Outside bgOnair mode, the background is a blurred copy of the new logo.
                        // It is built asynchronously with the fragment's shared blur radius and
                        // sampling.
                        Blurry.Composer builder = Blurry.with(listener.fragment.getActivity());
                        builder.radius(PlayFragment.blurRadius);
                        builder.sampling(PlayFragment.blurSampling);
                        builder.async();
                        builder.from(listener.bitmap).into(listener.fragment.logoBgView);
                    }
                } catch (Exception | OutOfMemoryError e) {
                    Log.e(PlayFragment.TAG, e.toString());
                }
            }
            Log.d(PlayFragment.TAG, "rotateLogo 6 bitmap not null");

        } else {
            fragment.loadLogoImage(null);

            listener.fragment.radioLogoView.setTag("radioLogoTag");
            listener.fragment.playbarLogo.setImageBitmap(PlayFragment.defaultLogoBitmap);
            if (!listener.suppressUpdate) {
                try {
                    if (listener.fragment.currentStation.backgroundMode.equals("bgOnair")) {
                        listener.fragment.logoBgView.setImageBitmap(listener.fragment.backgroundBitmap);
                    } else {
                        Blurry.Composer builder = Blurry.with(listener.fragment.getActivity());
                        builder.radius(PlayFragment.blurRadius);
                        builder.sampling(PlayFragment.blurSampling);
                        builder.async();
                        // With no logo, the blur source is the fragment's backgroundBitmap.
                        builder.from(listener.fragment.backgroundBitmap).into(listener.fragment.logoBgView);
                    }
                } catch (Exception | OutOfMemoryError e) {
                    Log.e(PlayFragment.TAG, e.toString());
                }
            }
            Log.d(PlayFragment.TAG, "rotateLogo 7 bitmap null");

        }
    }
}
