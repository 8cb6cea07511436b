/*
 * Drives a logo swap during an animation. When the animation starts, a LogoUpdateTask is posted to
 * run part way through its duration; when it ends, the fragment refreshes its song info views. The
 * task reads this listener's fields to know what to show.
 */
package com.telvenia.radioxdevel.fragments;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.animation.Animation;

/**
 * This Animation Listener updates the logo and background images.
 */
class LogoAnimationListener implements Animation.AnimationListener {

    /**
     * LogoUpdateTask reads these fields when it runs. suppressUpdate is unboxed there, so it must
     * not be null.
     */
    final Bitmap bitmap;
    final Boolean suppressUpdate;
    final PlayFragment fragment;
    final Animation animation;

    LogoAnimationListener(PlayFragment fragment, Bitmap bitmap,
                          Boolean suppressUpdate, Animation animation) {
        this.fragment = fragment;
        this.bitmap = bitmap;
        this.suppressUpdate = suppressUpdate;
        this.animation = animation;
    }

    /**
     * The delay is taken from the stored animation rather than the parameter: a 1000 ms animation
     * runs the update at 700 ms.
     */
    @Override
    public void onAnimationStart(Animation animation) {
        // Updating the images at 70% of the animation.
        (new Handler()).postDelayed(new LogoUpdateTask(this),
                (long) (this.animation.getDuration() * .7));
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        Log.d(PlayFragment.TAG, "rotateLogo 8a end");
        fragment.updateSongInfoViews();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // Nothing here
    }
}
