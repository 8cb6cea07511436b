/*
 * Wraps OneSignal push setup: init must run with an activity before the static queries can report
 * anything, because both read OneSignal's device state and treat null as not set up.
 */
package com.telvenia.radioxdevel.utils;

import android.app.Activity;

import com.onesignal.OSDeviceState;
import com.onesignal.OneSignal;
import com.telvenia.teleromauno.R;

/**
 * The push notifications subscription, through OneSignal.
 */
public class MyOneSignal {

    private final Activity activity;

    public MyOneSignal(Activity activity) {
        this.activity = activity;
    }

    public void init() {
        // The context is given before the app id, and the app id comes from the string resources.
        OneSignal.initWithContext(activity);
        OneSignal.setAppId(activity.getString(R.string.onesignal_app_id));
    }

    /**
     * OneSignal has a device state once it has been set up on this device.
     */
    public static boolean isSupported() {
        return OneSignal.getDeviceState() != null;
    }

    public static boolean isSubscribed() {
        OSDeviceState state = OneSignal.getDeviceState();
        // Without a device state, for example before init, the device is reported as not
        // subscribed.
        return state != null && state.isSubscribed();
    }
}
