// Stand-in for AdMob's InitializationStatus (Google Mobile Ads SDK), NOT the real library: there
// are no ad adapters here, so it has nothing to report.
package com.google.android.gms.ads.initialization;

/**
 * Lacks the real getAdapterStatusMap.
 */
public interface InitializationStatus {
}
