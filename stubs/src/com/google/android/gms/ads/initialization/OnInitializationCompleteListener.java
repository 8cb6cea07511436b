// Stand-in for AdMob's OnInitializationCompleteListener (Google Mobile Ads SDK), NOT the real library.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
