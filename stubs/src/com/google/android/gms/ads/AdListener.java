// Stand-in for AdMob's AdListener (Google Mobile Ads SDK), NOT the real library.
package com.google.android.gms.ads;

/**
 * The real class has more callbacks.
 */
public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdLoaded() {
    }
}
