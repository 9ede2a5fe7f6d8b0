package com.lorletia.lab.picopico.component.util;

import android.app.Application;

import com.lorletia.lab.picopico.activity.setting.AppSettings;

public class MyApplication extends Application {
    static {
        // Loaded once, when the class is initialised, before any native audio code can be called.
        System.loadLibrary("AudioLibs");
    }
    private AppSettings settings;

    /**
     * Returns null until onCreate has run.
     */
    AppSettings getSettings() {
        return settings;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        settings = AppSettings.getInstance(getApplicationContext());
    }
}
