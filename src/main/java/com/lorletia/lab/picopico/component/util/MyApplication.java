/*
 * Loads the native AudioLibs library when the class loads and creates the shared settings object
 * in onCreate, which BaseActivity reads through getSettings.
 */
package com.lorletia.lab.picopico.component.util;

import android.app.Application;

import com.lorletia.lab.picopico.activity.setting.SettingsPreferences;

public class MyApplication extends Application {
    static {
        System.loadLibrary("AudioLibs");
    }
    private SettingsPreferences settings;

    SettingsPreferences getSettings() {
        return settings;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this line runs, getSettings returns null.
        settings = SettingsPreferences.getInstance(getApplicationContext());
    }
}
