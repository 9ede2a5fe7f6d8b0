package com.lorletia.lab.picopico;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lorletia.lab.picopico.activity.main.MainActivity;
import com.lorletia.lab.picopico.activity.setting.SettingsPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Steps that the tests share: the app's start as Android runs it, waiting for it, and its end. */
public final class TestApp {
    private TestApp() {}

    /** Starts MainActivity as the launcher does, from empty settings. */
    public static ActivityController<MainActivity> start() {
        clearSettings();
        return restart();
    }

    /**
     * Empties the stored settings and returns them, for a test to store values before a start.
     * SettingsPreferences keeps the first SharedPreferences it is given in a static field, which
     * outlives a test in the same JVM, so it is pointed at this test's application.
     */
    public static SettingsPreferences clearSettings() {
        ReflectionHelpers.setStaticField(SettingsPreferences.class, "preferences", null);
        return SettingsPreferences.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Starts MainActivity again, keeping the stored settings. */
    public static ActivityController<MainActivity> restart() {
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(100);
        return controller;
    }

    /** The last buffer the engine pushed to the oscilloscope (while a type is set); empty before. */
    public static short[] pushed(final MainActivity activity) {
        final short[] samples = ReflectionHelpers.getField(activity.findViewById(R.id.oscilloscope_view), "samples");
        return samples == null ? new short[0] : samples;
    }

    public static int loudest(final short[] buffer) {
        int loudest = 0;
        for (final short sample : buffer) loudest = Math.max(loudest, Math.abs(sample));
        return loudest;
    }

    /** Finishes the activity and runs it to its end; MainActivity then destroys the engine. */
    public static void finish(final ActivityController<? extends Activity> controller) {
        controller.get().finish();
        controller.pause().stop().destroy();
        idle(0);
    }

    /** Lets the app's worker threads and the engine run for the given time, running the UI loop. */
    public static void idle(final long millis) {
        final long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
