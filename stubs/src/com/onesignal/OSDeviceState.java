// Stand-in for OneSignal's OSDeviceState (4.x API), NOT the real library: without a push service
// the only part of the subscription left is whether the app may show notifications.
package com.onesignal;

public class OSDeviceState {
    private final boolean subscribed;

    OSDeviceState(boolean subscribed) {
        this.subscribed = subscribed;
    }

    /**
     * No push token is needed here.
     */
    public boolean isSubscribed() {
        return subscribed;
    }
}
