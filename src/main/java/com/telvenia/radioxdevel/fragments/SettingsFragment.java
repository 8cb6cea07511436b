/*
 * Shows switches for autoplay, the live meter and push notifications, and keeps them in step with
 * the host, shared preferences and the push service. onCreateView finds and tints the switches,
 * sets the first two from the host's current flags, and only then attaches listeners that write
 * the preference and, for the meter, start or stop it on the host. The notification switch has no
 * checked-change listener: a touch opens the system notification settings, and
 * refreshOneSignalSwitch re-reads the subscription on each resume. Rows for unavailable features
 * are hidden.
 */
package com.telvenia.radioxdevel.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayerHost;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.utils.MyOneSignal;
import com.telvenia.teleromauno.R;

public class SettingsFragment extends Fragment {
    public final static String TAG = SettingsFragment.class.getSimpleName();

    private PlayerHost listener;
    private View settingsView;
    private SwitchCompat autoPlaySwitch, meterSwitch, oneSignalSwitch;

    /**
     * On television, highlights the switch's parent row rather than the switch itself.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (MainActivity.isTelevision()) {
                ((View) v.getParent()).setBackgroundResource(hasFocus ? R.drawable.focus_background_rounded : 0);
            }
        }
    };

    public SettingsFragment() {
        // Required empty public constructor
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * Waits 250 ms on the current thread's looper before reading the subscription state, then sets
     * both the checked state and the on/off label. oneSignalSwitch has no checked-change listener,
     * so this setChecked triggers nothing further. Nothing is scheduled until onCreateView has
     * found the switch.
     */
    private void refreshOneSignalSwitch() {

        Log.d(TAG, "OneSignal oneSignalSwitchCheck 1 " + MyOneSignal.isSubscribed());
        if (oneSignalSwitch != null) {
            new Handler(Looper.myLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean oneSignalSwitchCheck = MyOneSignal.isSubscribed();
                    Log.d(TAG, "OneSignal oneSignalSwitchCheck 2 " + oneSignalSwitchCheck);
                    oneSignalSwitch.setChecked(oneSignalSwitchCheck);
                    oneSignalSwitch.setText(oneSignalSwitchCheck ? R.string.settings_onesignal_on : R.string.settings_onesignal_off);
                }
            }, 250);
        }

    }

    /**
     * The states array and both color arrays are matched by index, with entry 0 unchecked and
     * entry 1 checked. An unchecked switch therefore shows a white thumb on a light grey track,
     * and a checked one shows volumeIconBaseColor on volumeIconColor. The same two ColorStateLists
     * go to all three switches, and the switch fields must already be set, so this runs after
     * findViewById in onCreateView.
     */
    private void tintSwitches(){
        // For tinting View switches

        final int trackNoCheckColor = Color.LTGRAY;
        final int thumbColor = Color.WHITE;

        final int[][] states = new int[][] {
                new int[] { -android.R.attr.state_checked }, // unchecked
                new int[] {  android.R.attr.state_checked }  // checked
        };

        final int[] thumbColors = new int[] {
                thumbColor,
                MainActivity.volumeIconBaseColor
        };

        final int[] trackColors = new int[] {
                trackNoCheckColor,
                MainActivity.volumeIconColor
        };

        ColorStateList thumbColorStateList = new ColorStateList(states, thumbColors);
        DrawableCompat.setTintList(DrawableCompat.wrap(autoPlaySwitch.getThumbDrawable()), thumbColorStateList);
        ColorStateList trackColorStateList = new ColorStateList(states, trackColors);
        DrawableCompat.setTintList(DrawableCompat.wrap(autoPlaySwitch.getTrackDrawable()), trackColorStateList);

        DrawableCompat.setTintList(DrawableCompat.wrap(meterSwitch.getThumbDrawable()), thumbColorStateList);
        DrawableCompat.setTintList(DrawableCompat.wrap(meterSwitch.getTrackDrawable()), trackColorStateList);

        DrawableCompat.setTintList(DrawableCompat.wrap(oneSignalSwitch.getThumbDrawable()), thumbColorStateList);
        DrawableCompat.setTintList(DrawableCompat.wrap(oneSignalSwitch.getTrackDrawable()), trackColorStateList);

        autoPlaySwitch.setTextColor(MainActivity.tabTextColor);
        meterSwitch.setTextColor(MainActivity.tabTextColor);
        oneSignalSwitch.setTextColor(MainActivity.tabTextColor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settingsView = inflater.inflate(R.layout.fragment_settings, container, false);

        // The title view belongs to the activity layout, and requireActivity throws if the
        // fragment is not attached.
        TextView textViewTitle = (TextView) requireActivity().findViewById(R.id.main_textview_title);
        textViewTitle.setText(R.string.settings_main_title);

        ImageView imageAutoPlay = (ImageView) settingsView.findViewById(R.id.settings_autoplay_image);
        imageAutoPlay.setColorFilter(MainActivity.volumeIconBaseColor, PorterDuff.Mode.SRC_IN);
        ImageView imageMeter = (ImageView) settingsView.findViewById(R.id.settings_meter_image);
        imageMeter.setColorFilter(MainActivity.volumeIconBaseColor, PorterDuff.Mode.SRC_IN);
        ImageView imageOneSignal = (ImageView) settingsView.findViewById(R.id.settings_onesignal_image);
        imageOneSignal.setColorFilter(MainActivity.volumeIconBaseColor, PorterDuff.Mode.SRC_IN);

        autoPlaySwitch = (SwitchCompat) settingsView.findViewById(R.id.settings_autoplay_switch);
        meterSwitch = (SwitchCompat) settingsView.findViewById(R.id.settings_meter_switch);
        oneSignalSwitch = (SwitchCompat) settingsView.findViewById(R.id.settings_onesignal_switch);
        // Hidden rows still have their switches tinted and initialised below.
        if (!RadioTelveniaApplication.isMeterAvailable()){
            settingsView.findViewById(R.id.settings_meter_layout).setVisibility(View.GONE);
        }
        if (!MyOneSignal.isSupported()) {
            settingsView.findViewById(R.id.settings_onesignal_layout).setVisibility(View.GONE);
        }

        tintSwitches();

        // The switches are set from the host before any listener is attached, so these initial
        // setChecked calls neither write preferences nor start or stop the meter.
        Boolean isAutoPlayEnabled = listener.isAutoplayEnabled();
        Boolean isMeterEnabled = listener.isMeterEnabled();
        autoPlaySwitch.setChecked(isAutoPlayEnabled);
        meterSwitch.setChecked(isMeterEnabled);

        autoPlaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                RadioTelveniaApplication.logFirebaseEvent(isChecked ? "SETTINGS_autoplay_enable" : "SETTINGS_autoplay_disable");

                // apply writes the preference asynchronously; the analytics event above has
                // already been logged.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                editor.putBoolean(getString(R.string.sp_key_settings_autoplay), isChecked);
                editor.apply();
            }
        });
        autoPlaySwitch.setOnFocusChangeListener(focusListener);

        meterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The preference is stored before the host is told. Enabling calls startMeter;
                // disabling calls stopMeter.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                editor.putBoolean(getString(R.string.sp_key_settings_meter), isChecked);
                editor.apply();
                if (isChecked) {
                    RadioTelveniaApplication.logFirebaseEvent("SETTINGS_live_meter_enable");
                    listener.startMeter();
                } else {
                    RadioTelveniaApplication.logFirebaseEvent("SETTINGS_live_meter_disable");
                    listener.stopMeter();
                }
            }
        });
        meterSwitch.setOnFocusChangeListener(focusListener);



        // Touching the switch opens the system notification settings of the app
        oneSignalSwitch.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getActionMasked();
                // Only ACTION_DOWN opens the settings, so a single touch gesture launches a single
                // activity.
                if (action == MotionEvent.ACTION_DOWN) {
                    Log.d(TAG, "OneSignal onTouch: action " + action);

                    Intent intent = new Intent();
                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    // Both a uid extra and a package-name extra are set, so the settings screen
                    // can identify this app whichever of the two it reads.
                    intent.putExtra("app_uid", getActivity().getApplicationInfo().uid);
                    intent.putExtra("android.provider.extra.APP_PACKAGE", getActivity().getPackageName());
                    startActivity(intent);
                }
                // Returning false leaves the event unconsumed, so the switch still handles the
                // touch; its checked state is brought back in line by refreshOneSignalSwitch when
                // this fragment resumes.
                return false;
            }
        });
        oneSignalSwitch.setOnFocusChangeListener(focusListener);

        return settingsView;
    }



    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with onAttach; the meter listener calls into listener whenever the switch is
        // toggled.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the system notification settings.
        refreshOneSignalSwitch();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The attaching context must implement PlayerHost; any other context fails attachment at
        // once.
        if (context instanceof PlayerHost) {
            listener = (PlayerHost) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement PlayerHost");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

}
