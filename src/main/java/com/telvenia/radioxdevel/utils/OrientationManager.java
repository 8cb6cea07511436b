/*
 * Shares one sensor listener across the app, created lazily in getInstance. The sensor is enabled
 * when a listener is added and disabled when the last one is removed. Each raw angle is rounded to
 * a quarter turn in onAngleChanged, and listeners are called only when that rounded value differs
 * from the last one reported.
 */
package com.telvenia.radioxdevel.utils;

import android.view.OrientationEventListener;

import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the device's orientation sensor while someone listens, and tells the listeners each
 * change of the angle rounded to 0, 90, 180 or 270.
 */
public class OrientationManager {

    public interface OrientationListener {
        void onOrientationChanged(int orientation);
    }

    private static OrientationManager instance;

    /**
     * Copy-on-write iteration works on a snapshot, so a listener may add or remove itself inside
     * its callback without a ConcurrentModificationException.
     */
    private final List<OrientationListener> listeners = new CopyOnWriteArrayList<>();
    private final OrientationEventListener sensorListener;
    /**
     * -1 never equals a rounded angle, so the first known reading is always reported. The value is
     * not reset on disable, so after re-enabling, an unchanged orientation is not reported again.
     */
    private int orientation = -1;

    private OrientationManager() {
        sensorListener = new OrientationEventListener(RadioTelveniaApplication.getAppContext()) {
            @Override
            public void onOrientationChanged(int angle) {
                onAngleChanged(angle);
            }
        };
    }

    public static synchronized OrientationManager getInstance() {
        if (instance == null) {
            instance = new OrientationManager();
        }
        return instance;
    }

    public void addListener(OrientationListener listener) {
        listeners.add(listener);
        // Enabling happens on every add, so the sensor is running whenever there is at least one
        // listener.
        sensorListener.enable();
    }

    public void removeListener(OrientationListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            sensorListener.disable();
        }
    }

    /**
     * A flat device (ORIENTATION_UNKNOWN) changes nothing; 45..134 counts as 90, 315..44 as 0.
     */
    void onAngleChanged(int angle) {
        if (angle == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }
        // Example: 350 gives 395 / 90 = 4, and 4 % 4 = 0, so 0. 134 gives 179 / 90 = 1, so 90. 135
        // gives 180 / 90 = 2, so 180.
        int rounded = (angle + 45) / 90 % 4 * 90;
        if (rounded != orientation) {
            orientation = rounded;
            for (OrientationListener listener : listeners) {
                listener.onOrientationChanged(rounded);
            }
        }
    }
}
