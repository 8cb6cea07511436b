/*
 * Forwards a launch to the right screen. It selects the play tab on the live MainActivity before
 * starting it, or starts SplashActivity when there is none, then finishes so it never stays in the
 * back stack.
 */
package com.telvenia.radioxdevel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Where the playback notification's tap leads, and what the car service opens when no main screen
 * runs: the running main screen comes to the front on the play tab; without one the app starts
 * from the splash screen. This screen shows nothing and closes at once.
 */
public class NotificationPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            // Set before the start so the main screen already shows the play tab when it comes
            // forward.
            mainActivity.setSelectedTab(MainActivity.playTabId);
            startActivity(new Intent(this, MainActivity.class));
        } else {
            startActivity(new Intent(this, SplashActivity.class));
        }
        finish();
    }
}
