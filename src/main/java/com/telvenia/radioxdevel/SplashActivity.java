/*
 * Shows a splash layout while the config load finishes, locking the orientation to portrait, or
 * reverse landscape on a television. A single Handler runnable polls the shared status and reposts
 * itself; onResume restarts it and onDestroy removes it. The error dialog lets the user start a
 * new config fetch or close the process.
 */
package com.telvenia.radioxdevel;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.telvenia.teleromauno.R;

/**
 * Holds the launch until RadioTelveniaApplication.initStatus settles, checking every 200 ms. DONE
 * opens MainActivity and ERROR shows a retry dialog.
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Self-reference set in onCreate and used by the intent and the dialog; it is null before
     * that.
     */
    private SplashActivity activity;
    private static final String TAG = SplashActivity.class.getSimpleName();
    long delayMs = 200;
    /**
     * Created when the activity is constructed on the main thread, so the runnable runs on the UI
     * thread.
     */
    Handler handler = new Handler();

    Runnable waitRunnable = new Runnable() {

        @Override
        public void run() {
            // On DONE, the orientation lock is lifted, MainActivity is started and the splash
            // closes. Nothing is reposted, so the loop ends here.
            if (RadioTelveniaApplication.initStatus == RadioTelveniaApplication.LoadStatus.DONE) {
                Log.d(TAG, "Waiting for initialization 3A initStatus " + RadioTelveniaApplication.initStatus);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                Intent mainIntent = new Intent(activity, MainActivity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mainIntent);
                finish();
            } else if (RadioTelveniaApplication.initStatus == RadioTelveniaApplication.LoadStatus.ERROR) {
                Log.d(TAG, "Waiting for initialization 3B initStatus " + RadioTelveniaApplication.initStatus);
                // Resetting to PROGRESS before reposting makes the next tick wait instead of
                // opening a second dialog. After a retry, the same loop then picks up DONE or a
                // new ERROR.
                RadioTelveniaApplication.initStatus = RadioTelveniaApplication.LoadStatus.PROGRESS;
                handler.postDelayed(waitRunnable, delayMs);
                showLoadingError();
            } else {
                Log.d(TAG, "Waiting for initialization 2 initStatus " + RadioTelveniaApplication.initStatus);
                handler.postDelayed(waitRunnable, delayMs);
            }
        }
    };

    private void showErrorDialog() {
        // No dialog is built for a finishing activity, whose window would already be going away.
        if (activity != null && !activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setIcon(R.mipmap.ic_launcher);
            builder.setTitle(R.string.splash_dialog_title);
            builder.setMessage(R.string.splash_dialog_check_connection_msg);
            AlertDialog.Builder alertDialog = builder
                    .setPositiveButton(R.string.splash_dialog_retry, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ProgressBar progressBar = findViewById(R.id.splash_progress_bar);
                            progressBar.setVisibility(View.VISIBLE);
                            AppCompatTextView loadingMessage = findViewById(R.id.splash_loading_textview);
                            loadingMessage.setText(R.string.loading);
                            // Only a new config request is started; the polling loop still running
                            // sees its result.
                            RadioTelveniaApplication.fetchRadioResult(getApplicationContext());
                        }
                    })
                    .setNegativeButton(R.string.splash_dialog_close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SplashActivity.this.finish();
                            System.exit(0);
                        }
                    });
            // alertDialog is the same builder instance, because the setters return the builder, so
            // the dialog created below cannot be dismissed with back or an outside tap.
            alertDialog.setCancelable(false);
            builder.create().show();
        }
    }

    public void showLoadingError() {
        try {
            ProgressBar progressBar = findViewById(R.id.splash_progress_bar);
            progressBar.setVisibility(View.INVISIBLE);
            AppCompatTextView loadingMessage = findViewById(R.id.splash_loading_textview);
            loadingMessage.setText(R.string.splash_dialog_title);
            showErrorDialog();
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Car mode is only logged; the splash flow is the same.
        if (MyAndroidAutoMusicService.isRunningInCarMode(this)) {
            Log.d(TAG, "car step 6 IsCarUiMode 2");
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        activity = this;

        try {
            setRequestedOrientation(MainActivity.isTelevision() ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }

        handler.postDelayed(waitRunnable, delayMs);
    }

    // Resume waiting for initialization when the main screen already exists
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "OnResume 1");
        if (MainActivity.getInstance() != null) {
            Log.d(TAG, "OnResume 2");

            // The runnable reposts itself until DONE, so the loop started in onCreate is removed
            // first and only one loop waits.
            handler.removeCallbacks(waitRunnable);
            handler.postDelayed(waitRunnable, delayMs);
        }
    }

    // Waiting goes on while the splash screen is hidden (a car start opens it in the background)
    // and ends when it is closed, so a closed splash opens no main screen.
    @Override
    protected void onDestroy() {
        handler.removeCallbacks(waitRunnable);
        super.onDestroy();
    }

}
