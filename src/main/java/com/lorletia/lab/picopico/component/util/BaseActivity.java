package com.lorletia.lab.picopico.component.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorletia.lab.picopico.activity.setting.SettingsPreferences;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Shows a {@link Toast}.
     *
     * @param text     The message to show
     * @param duration How long to display the message - either {@link Toast#LENGTH_SHORT} or
     *                 {@link Toast#LENGTH_LONG}
     */
    protected void showToast(final CharSequence text,
                             final int duration) {
        // Uses the application context, so the toast outlives this activity.
        Toast.makeText(getApplicationContext(), text, duration).show();
    }

    /**
     * Shows a short {@link Toast}.
     *
     * @param text The message to show
     */
    protected void showToast(final CharSequence text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    private void setWindowFlag(final boolean setBit, final int bits) {
        if (setBit) getWindow().addFlags(bits);
        else getWindow().clearFlags(bits);
    }

    /**
     * Set whether or not the screen will stay on.
     *
     * @param screenAwake
     */
    public void setScreenAwake(final boolean screenAwake) {
        setWindowFlag(screenAwake, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Set whether the status bar is shown; fullscreen is used when false
     *
     * @param statusBarShown
     */
    public void setStatusBarShown(final boolean statusBarShown) {
        setWindowFlag(!statusBarShown, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Set requested orientation
     *
     * @param orientation
     */
    @SuppressLint("SourceLockedOrientationActivity")
    public void setOrientation(final int orientation) {
        // Codes match SettingsPreferences ORIENTATION. Code 0 and any unknown value fall back to
        // landscape.
        switch (orientation) {
            case 1: // PORTRAIT
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 2: // ANY
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
            case 3: // REVERSE LANDSCAPE
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            case 4: // REVERSE PORTRAIT
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            default: // LANDSCAPE
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The task root gets the default transition. Other activities fade and slide out to the
        // right.
        if (!isTaskRoot()) overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.slide_out_right);
    }

    /**
     * Shows a {@link Toast}.
     *
     * @param stringResId A resource string identifier of the message to show
     */
    protected void showToast(final int stringResId,
                             final int duration) {
        showToast(getString(stringResId), duration);
    }

    protected void showToastResource(final int stringResId) {
        showToast(stringResId, Toast.LENGTH_SHORT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so that getWindow() and the application settings are ready.
        applyDisplaySettings();
        applyOrientationSetting();
        // Makes the hardware volume keys control the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    public SettingsPreferences getAppSettings() {
        // Throws ClassCastException unless the manifest application class is MyApplication.
        return ((MyApplication) getApplication()).getSettings();
    }

    public boolean isPortrait() {
        return Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation;
    }

    /**
     * Set the requested orientation based on the current device rotation.
     */
    public void applyDeviceRotation() {
        final int orientation;
        int surfaceRotation = 0;
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Without a window manager the rotation stays 0, which maps to portrait.
        if (windowManager != null) {
            surfaceRotation = windowManager.getDefaultDisplay().getRotation();
        }

        switch (surfaceRotation) { // values are the orientation codes of setOrientation
            case Surface.ROTATION_0: // not rotated
                orientation = 1; // portrait
                break;
            case Surface.ROTATION_90:
                orientation = 0; // landscape
                break;
            case Surface.ROTATION_180:
                orientation = 4; // reverse portrait
                break;
            case Surface.ROTATION_270:
                orientation = 3; // reverse landscape
                break;
            default:
                // An unknown rotation leaves the requested orientation unchanged.
                return;
        }
        setOrientation(orientation);
    }

    /**
     * Apply orientation setting value from user settings
     */
    public void applyOrientationSetting() {
        setOrientation(getAppSettings().getInt(SettingsPreferences.Setting.ORIENTATION));
    }

    /**
     * Apply screen related user settings
     */
    public void applyDisplaySettings() {
        setStatusBarShown(getAppSettings().getBoolean(SettingsPreferences.Setting.DISPLAY_STATUS_BAR));
        setScreenAwake(getAppSettings().getBoolean(SettingsPreferences.Setting.KEEP_SCREEN));
    }

    /**
     * Set given view clickable to false and then true after a short delay
     * Can be used to prevent accidentally restarting an action immediately
     *
     * @param view view to make briefly unclickable
     */
    public void unrepeatable(final View view) {
        view.setClickable(false);
        // The no-argument Handler binds to the calling thread's looper, so call this from the UI
        // thread.
        new Handler().postDelayed(() -> view.setClickable(true), 200); // 200 ms
    }
}
