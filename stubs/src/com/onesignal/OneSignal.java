// Stand-in for the OneSignal SDK (4.x API), NOT the real library: there is no push service here,
// so no notification ever arrives. The device state exists once initWithContext and setAppId
// have run.
package com.onesignal;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

public class OneSignal {
    private static Context appContext;
    private static String appId;

    public static void initWithContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void setAppId(String newAppId) {
        appId = newAppId;
    }

    public static OSDeviceState getDeviceState() {
        if (appContext == null || appId == null) {
            return null;
        }
        // Only notification permission decides it; no push registration happens here.
        return new OSDeviceState(NotificationManagerCompat.from(appContext).areNotificationsEnabled());
    }
}
