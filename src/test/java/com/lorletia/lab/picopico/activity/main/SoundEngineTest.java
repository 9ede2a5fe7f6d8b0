package com.lorletia.lab.picopico.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lorletia.lab.picopico.R;
import com.lorletia.lab.picopico.TestApp;
import com.lorletia.lab.picopico.activity.setting.SettingsPreferences;
import com.lorletia.lab.picopico.activity.setting.SettingsPreferences.Setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The engine as the app plays it: keys and knobs touched as a user does, read from the buffers
 * the engine pushes to the oscilloscope. The app runs at 44100 Hz; A4 (69) is 440 Hz.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundEngineTest {
    private static final double A4_PERIOD = 44100 / 440.0;

    /**
     * Starts with the oscilloscope drawing (so the engine pushes buffers) and the two-row,
     * one-octave keyboard scrolled to octave 4.
     */
    private static ActivityController<MainActivity> start(final int fcCycle) {
        TestApp.clearSettings().setInt(Setting.OSCILLOSCOPE_TYPE, 1).setInt(Setting.ENVELOPE_CYCLE, fcCycle)
                .setFloat(Setting.KEYBOARD_RELATIVE_X, 0.375f).commit();
        return TestApp.restart();
    }

    /** Touches (or releases) A4: the 6th white key of the lower row, at relativeX 0.375. */
    private static void touchA4(final MainActivity activity, final int action) {
        final View keyboard = activity.findViewById(R.id.keyboard_view);
        touch(keyboard, action, keyboard.getWidth() * 5.5f / 7, keyboard.getHeight() * 0.75f);
    }

    private static void tap(final MainActivity activity, final int knobId) {
        final View knob = activity.findViewById(knobId);
        touch(knob, MotionEvent.ACTION_DOWN, 1, 1);
        touch(knob, MotionEvent.ACTION_UP, 1, 1);
    }

    private static void touch(final View view, final int action, final float x, final float y) {
        final long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        TestApp.idle(50); // the app posts note events to a pool of threads: keep them in order
    }

    /** The last buffer the engine pushed to the oscilloscope, after the given time. */
    private static short[] samples(final MainActivity activity, final long millis) {
        TestApp.idle(millis);
        return TestApp.pushed(activity);
    }


    /** The mean distance in samples between rising zero crossings. */
    private static double period(final short[] buffer) {
        int first = -1, last = -1, count = 0;
        for (int i = 1; i < buffer.length; i++) {
            if (buffer[i - 1] < 0 && buffer[i] >= 0) {
                if (first < 0) first = i;
                last = i;
                count++;
            }
        }
        return count < 2 ? 0 : (last - first) / (double) (count - 1);
    }

    @Test
    public void keySoundsAtItsPitchUntilReleasedAndStoredSweepMovesIt() {
        final ActivityController<MainActivity> controller = start(0);
        final MainActivity activity = controller.get();
        touchA4(activity, MotionEvent.ACTION_DOWN);
        short[] buffer = samples(activity, 300);
        assertEquals(A4_PERIOD, period(buffer), 1);
        // One voice at full level and volume is a quarter of full scale.
        assertEquals(32767 / 4, TestApp.loudest(buffer), 2);
        touchA4(activity, MotionEvent.ACTION_UP);
        assertEquals(0, TestApp.loudest(samples(activity, 200)));

        TestApp.finish(controller);

        // A stored sweep of +1 reaches the engine at the next start: one semitone a tick up to
        // the octave above, where it stays.
        SettingsPreferences.getInstance(RuntimeEnvironment.getApplication()).setInt(Setting.SWEEP_CYCLE, 8).commit();
        final ActivityController<MainActivity> swept = TestApp.restart();
        touchA4(swept.get(), MotionEvent.ACTION_DOWN);
        assertEquals(A4_PERIOD / 2, period(samples(swept.get(), 500)), 0.5);
        TestApp.finish(swept);
    }

    @Test
    public void fcCycleLowersTheLevelAndVolumeZeroIsSilent() {
        final ActivityController<MainActivity> controller = start(8);
        final MainActivity activity = controller.get();
        touchA4(activity, MotionEvent.ACTION_DOWN);
        int first = 0;
        for (int i = 0; i < 100 && first == 0; i++) first = TestApp.loudest(samples(activity, 10));
        final int later = TestApp.loudest(samples(activity, 600));
        assertTrue(first + " then " + later, 0 < later && later < first);
        touchA4(activity, MotionEvent.ACTION_UP);

        tap(activity, R.id.knob_volume); // 15 wraps round to 0
        touchA4(activity, MotionEvent.ACTION_DOWN);
        assertEquals(0, TestApp.loudest(samples(activity, 300)));
        TestApp.finish(controller);
    }
}
