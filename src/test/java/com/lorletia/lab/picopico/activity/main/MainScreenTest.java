/*
 * Runs MainActivity under Robolectric from empty settings and works its keyboard, scale strip,
 * octave buttons, knobs and waveform list with synthetic touches. What the engine renders is
 * checked through the last buffer it pushed to the oscilloscope. start stores an oscilloscope type
 * before the activity reads its settings; with type 1 the engine pushes buffers, which sound
 * reduces to a share above the floor, a count of rises and a range. play holds the top right key
 * while it measures. restart finishes the activity and starts it again to show what stored
 * settings keep, and end finishes whichever controller is current.
 */
package com.lorletia.lab.picopico.activity.main;

import static com.lorletia.lab.picopico.TestApp.finish;
import static com.lorletia.lab.picopico.TestApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lorletia.lab.picopico.R;
import com.lorletia.lab.picopico.TestApp;
import com.lorletia.lab.picopico.activity.setting.SettingsPreferences;
import com.lorletia.lab.picopico.activity.setting.SettingsPreferences.Setting;
import com.lorletia.lab.picopico.component.knob.KnobView;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The main screen as a user works it from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The current run's activity; restart and the oscilloscope test replace it only after
     * finishing the old one.
     */
    private ActivityController<MainActivity> controller;

    /** Starts the app from empty settings but this oscilloscope type (1: the tests hear the engine). */
    private void start(final int oscilloscopeType) throws Exception {
        // Committed before restart, so MainActivity reads this type on its first start.
        TestApp.clearSettings().setInt(Setting.OSCILLOSCOPE_TYPE, oscilloscopeType).commit();
        controller = TestApp.restart();
    }

    private static SettingsPreferences settings() {
        // Settings for the test's application, used to store a value before a restart.
        return SettingsPreferences.getInstance(RuntimeEnvironment.getApplication());
    }

    private void restart() {
        finish(controller);
        controller = TestApp.restart();
    }

    @After
    public void end() {
        finish(controller);
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(final int id) {
        // The cast is unchecked, so a wrong type fails only where the result is used.
        return (T) controller.get().findViewById(id);
    }

    private KnobView knob(final int id) {
        return view(id);
    }

    private String label() {
        return ((TextView) view(R.id.waveform_name)).getText().toString();
    }

    private static Bitmap frame(final View view) {
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Whether the keyboard's drawn frame shows the key at x, y held. */
    private boolean held(final float x, final float y) {
        // Draws the whole keyboard and reads one pixel, which matches only the colour a held key
        // is drawn in.
        return frame(view(R.id.keyboard_view)).getPixel((int) x, (int) y) == 0xFFEF6C00;
    }

    /** Touches a view with fingers firstId, firstId + 1, ... at the given x, y pairs. */
    private static void touch(final View view, final int action, final int firstId, final float... xy) {
        // One pointer for each x, y pair; an odd value left over at the end is ignored.
        final MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        final MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            (ids[i] = new MotionEvent.PointerProperties()).id = firstId + i;
            (at[i] = new MotionEvent.PointerCoords()).x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        // All pointers share down time and event time 0. For POINTER_DOWN and POINTER_UP the
        // pointer index has to be shifted into the action by the caller.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // Runs the UI loop so that the view's reaction is in place before the next check.
        idle(0);
    }

    private static void tap(final View view) {
        // A down and then an up at the view's centre, with pointer id 0.
        touch(view, MotionEvent.ACTION_DOWN, 0, view.getWidth() / 2f, view.getHeight() / 2f);
        touch(view, MotionEvent.ACTION_UP, 0, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** Drags a knob out past its right edge, then on to its right (direction 1) or left (-1) end. */
    private static void turn(final View knob, final int direction) {
        // The drag starts at the middle and first moves just past the right edge. The last move
        // goes three times the larger of width + 1 and twice the height further on: for a 100 by
        // 100 knob, end is 404 to the right or -202 to the left. The tests take that to reach the
        // end of the range.
        final float x = knob.getWidth() + 1, y = knob.getHeight() / 2f, end = x + direction * 3 * Math.max(x, y * 2);
        touch(knob, MotionEvent.ACTION_DOWN, 0, x / 2, y);
        touch(knob, MotionEvent.ACTION_MOVE, 0, x, y);
        touch(knob, MotionEvent.ACTION_MOVE, 0, end, y);
        touch(knob, MotionEvent.ACTION_UP, 0, end, y);
    }

    /**
     * The last buffer the engine pushed to the oscilloscope, a while later: {share of samples above
     * its lowest (0: silence, else a pulse's duty), rises from its lowest (the pitch), lowest to highest}.
     */
    private double[] sound() throws Exception {
        // Waits 200 ms so the engine has pushed a buffer of the current sound.
        idle(200);
        final short[] s = TestApp.pushed(controller.get());
        // min starts at the highest short and max at the lowest, so the first sample sets both.
        int min = Short.MAX_VALUE, max = Short.MIN_VALUE, high = 0, rises = 0;
        for (short v : s) {
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        for (int i = 0; i < s.length; i++) {
            // high counts the samples above the floor; for a pulse that share is its duty.
            if (s[i] > min) high++;
            // A rise is a step up from the floor, one per period for a wave that touches its floor
            // once a period.
            if (i > 0 && s[i - 1] == min && s[i] > min) rises++;
        }
        // Silence has every sample on the floor, which gives {0, 0, 0}.
        return new double[]{high / (double) s.length, rises, max - min};
    }

    /** Holds the top right key (B2 at the start) for a while: the sound while it is held. */
    private double[] play(final long millis) throws Exception {
        final View keyboard = view(R.id.keyboard_view);
        // x width - 1, y 1 is the top right corner, on the top right key.
        touch(keyboard, MotionEvent.ACTION_DOWN, 0, keyboard.getWidth() - 1, 1);
        idle(millis);
        final double[] sound = sound();
        // The sound is read before the lift, so it is what plays while the key is held.
        touch(keyboard, MotionEvent.ACTION_UP, 0, keyboard.getWidth() - 1, 1);
        return sound;
    }

    @Test
    public void touchingKeysPlaysTheirNotesUntilLifted() throws Exception {
        start(1);
        final KeyboardView keyboard = view(R.id.keyboard_view);
        // c, 3c and 5c are the centres of the first three of seven equal columns, and y sits at
        // 90% of the height.
        final float c = keyboard.getWidth() / 14f, d = c * 3, e = c * 5, y = keyboard.getHeight() * 0.9f;
        assertEquals(0, sound()[0], 0);
        touch(keyboard, MotionEvent.ACTION_DOWN, 0, c, y);
        assertTrue(sound()[0] > 0);
        // A second finger, with pointer index 1 shifted into the action, comes down at e while the
        // first stays at c; d, between them, must not show as held.
        touch(keyboard, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, c, y, e, y);
        assertTrue(held(c, y) && !held(d, y) && held(e, y));
        // POINTER_UP with index 0 lifts the first finger, the one at c.
        touch(keyboard, MotionEvent.ACTION_POINTER_UP, 0, c, y, e, y);
        assertTrue("the second finger's note sounds on", sound()[0] > 0);
        assertTrue(!held(c, y) && held(e, y));
        // The remaining finger keeps id 1, so the final up passes firstId 1.
        touch(keyboard, MotionEvent.ACTION_UP, 1, e, y);
        assertEquals(0, sound()[0], 0);
        assertFalse(held(e, y));
    }

    @Test
    public void aFingerOnNoKeyLeavesAnotherFreeToSlide() throws Exception {
        start(1);
        final KeyboardView keyboard = view(R.id.keyboard_view);
        // off is 10 px below the view, where there is no key.
        final float c = keyboard.getWidth() / 14f, e = c * 5, y = keyboard.getHeight() * 0.9f, off = keyboard.getHeight() + 10;
        touch(keyboard, MotionEvent.ACTION_DOWN, 0, c, off);
        // The second finger lands on c.
        touch(keyboard, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, c, off, c, y);
        assertTrue(held(c, y));
        // Sliding the second finger to e moves the held note there, while the first finger still
        // touches nothing.
        touch(keyboard, MotionEvent.ACTION_MOVE, 0, c, off, e, y);
        assertTrue(!held(c, y) && held(e, y));
    }

    @Test
    public void scaleAndOctaveButtonsMoveTheKeyboardKeptAcrossStarts() throws Exception {
        start(1);
        assertEquals(3, play(0)[1], 1); // B2, 123 Hz: 2.9 periods a buffer
        final View scale = view(R.id.scale_keyboard_view);
        // Dragging from 10% to 50% of the scale strip moves the keyboard's window.
        touch(scale, MotionEvent.ACTION_DOWN, 0, scale.getWidth() * 0.1f, 1);
        touch(scale, MotionEvent.ACTION_MOVE, 0, scale.getWidth() * 0.3f, 1);
        touch(scale, MotionEvent.ACTION_UP, 0, scale.getWidth() * 0.5f, 1);
        assertEquals(23, play(0)[1], 1); // the window centred: three octaves up, B5
        // Two octaves down and one up is one octave down from B5, so half of the 23 rises.
        view(R.id.button_octave_down).performClick();
        view(R.id.button_octave_down).performClick();
        view(R.id.button_octave_up).performClick();
        assertEquals(11.5, play(0)[1], 1); // B4
        restart();
        // The octave is still there after a restart.
        assertEquals(11.5, play(0)[1], 1);
    }

    @Test
    public void knobsSetTheEngineAndAreKeptAcrossStarts() throws Exception {
        start(1);
        final KnobView env = knob(R.id.knob_fc_envelope), envLoop = knob(R.id.knob_fc_envelope_loop);
        final KnobView sweep = knob(R.id.knob_sweep), sweepLoop = knob(R.id.knob_sweep_loop);
        // Turned to the right end, the knob picks the last entry in the list.
        turn(view(R.id.knob_waveform), 1);
        assertEquals("Memory 4", label());
        assertEquals(23 / 32.0, play(0)[0], 0.1); // Memory 4 is above its lowest in 23 of 32 steps
        // Locked at the start, so the tap below must not switch it on.
        assertTrue(envLoop.isLocked());
        tap(envLoop); // a locked knob keeps its value
        assertFalse(envLoop.isOn());
        tap(env); // FC envelope cycle 1: a held note fades out in a quarter second
        assertFalse(envLoop.isLocked());
        // Held for 300 ms plus the 200 ms that sound waits, longer than the quarter-second fade,
        // so the note is silent.
        assertEquals(0, play(300)[0], 0);
        tap(envLoop);
        assertTrue(envLoop.isOn());
        // With the loop on, the envelope repeats and the note still sounds.
        assertTrue(play(300)[0] > 0);
        turn(env, -1);
        // Turning the envelope knob to its left end locks the loop knob again, though it stays on,
        // as the checks after the restart show.
        assertTrue(envLoop.isLocked());
        tap(sweep); // the pitch rises a semitone a tick, to B3 within 12 ticks
        assertEquals(11.5, play(300)[1], 1); // 5.7 periods, and Memory 4 rises from its lowest twice in each
        assertFalse(sweepLoop.isLocked());
        tap(sweepLoop);
        // Once sweep is on, the sweep loop knob is unlocked, and the tap switches it on.
        assertFalse(sweepLoop.isLocked());
        turn(view(R.id.knob_volume), -1);
        // With volume at its left end the note is silent.
        assertEquals(0, play(0)[0], 0);
        // A tap raises volume one step, to 1, as read back after the restart.
        tap(view(R.id.knob_volume));
        // The range at volume 1, which must be the same after the restart.
        final double quiet = play(0)[2];

        restart();
        assertEquals("Memory 4", label());
        final double[] sound = play(0);
        assertEquals(23 / 32.0, sound[0], 0.1);
        assertEquals(quiet, sound[2], 0);
        // Waveform 8, volume 1, FC envelope 0 after its left turn, and sweep 8 after its tap.
        assertEquals("8 1 0 8", knob(R.id.knob_waveform).getIntValue() + " " + knob(R.id.knob_volume).getIntValue() + " "
                + knob(R.id.knob_fc_envelope).getIntValue() + " " + knob(R.id.knob_sweep).getIntValue());
        assertTrue(knob(R.id.knob_fc_envelope_loop).isOn() && knob(R.id.knob_fc_envelope_loop).isLocked());
        assertTrue(knob(R.id.knob_sweep_loop).isOn() && !knob(R.id.knob_sweep_loop).isLocked());

        settings().setInt(Setting.ENVELOPE_TYPE, 1).commit(); // as the settings screen stores ADSR
        restart();
        // ADSR hides the FC envelope knob and shows the release knob.
        assertEquals(View.GONE, view(R.id.knob_fc_envelope).getVisibility());
        final KnobView release = knob(R.id.knob_adsr_envelope_release);
        assertEquals(View.VISIBLE, release.getVisibility());
        // The sound() call after play measures 200 ms after the key has lifted.
        assertTrue("a note fades out after its key lifts", play(0)[0] > 0 && sound()[0] > 0);
        turn(release, -1);
        assertTrue(play(0)[0] > 0);
        // With release at its left end the note stops when the key lifts.
        assertEquals(0, sound()[0], 0);
    }

    @Test
    public void waveformNameOpensTheListAndPickingSetsKnobAndLabel() throws Exception {
        start(1);
        final String first = label();
        view(R.id.waveform_name).performClick();
        idle(0);
        final DialogFragment shown = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("DIALOG_SELECT_WAVEFORM");
        // Back dismisses the list without a pick, so the label stays the same.
        shown.getDialog().onBackPressed();
        idle(0);
        assertFalse(shown.isAdded());
        assertEquals(first, label());
        view(R.id.waveform_name).performClick();
        idle(0);
        final DialogFragment dialog = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("DIALOG_SELECT_WAVEFORM");
        final ListView list = ((AlertDialog) dialog.getDialog()).getListView();
        final Adapter rows = list.getAdapter();
        // The five built-in waveforms, then the four memories.
        final String[] names = "Pulse 12.5%,Pulse 25%,Pulse 50%,Triangle,Sawtooth,Memory 1,Memory 2,Memory 3,Memory 4".split(",");
        assertEquals(names.length, rows.getCount());
        // Rows are measured and laid out at 200 by 200 so that their previews have a size to draw
        // in.
        final int size = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        for (int i = 0; i < names.length; i++) {
            final View row = rows.getView(i, null, list);
            row.measure(size, size);
            row.layout(0, 0, 200, 200);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.waveform_name_item)).getText().toString());
            final View wave = row.findViewById(R.id.waveform_view_item);
            // Each preview must draw something in the middle of its bottom row.
            assertTrue(names[i] + " drawn", Color.alpha(frame(wave).getPixel(wave.getWidth() / 2, wave.getHeight() - 1)) > 0);
        }
        // Row 6 is Memory 2.
        list.performItemClick(list.getChildAt(6), 6, 6);
        idle(0);
        assertFalse(dialog.isAdded());
        assertEquals("Memory 2", label());
        assertEquals(6, knob(R.id.knob_waveform).getIntValue());
        assertEquals(12 / 32.0, play(0)[0], 0.05); // Memory 2 is high in 12 of 32 steps
    }

    @Test
    public void oscilloscopeDrawsTheWaveWhileANotePlays() throws Exception {
        // A static native method of the activity, read by reflection, tells whether the engine
        // pushes buffers to the oscilloscope.
        final Method pushing = MainActivity.class.getDeclaredMethod("native_isRequestPushAudioBuffer");
        pushing.setAccessible(true);
        for (int type = 0; type < 3; type++) {
            // Each type after the first needs the previous run finished; end finishes the last
            // one.
            if (type > 0) finish(controller);
            start(type);
            // Of types 0, 1 and 2, only type 0 turns pushing off.
            assertEquals(type != 0, pushing.invoke(null));
            final View keyboard = view(R.id.keyboard_view);
            touch(keyboard, MotionEvent.ACTION_DOWN, 0, keyboard.getWidth() - 1, 1);
            idle(200);
            final Bitmap frame = frame(view(R.id.oscilloscope_view));
            // Only the green channel is compared with the accent colour's green.
            final int accent = Color.green(controller.get().getColor(R.color.colorAccent));
            int wave = 0; // accent coloured pixels off the middle line
            for (int x = 0; x < frame.getWidth(); x++) {
                for (int y = 0; y < frame.getHeight(); y++) {
                    // A pixel counts as wave when it is more than 3 rows from the middle line and
                    // its green is within 3 of the accent's, so a line along the middle does not
                    // count.
                    if (Math.abs(y - frame.getHeight() / 2) > 3 && Math.abs(Color.green(frame.getPixel(x, y)) - accent) < 4) wave++;
                }
            }
            // A wave is drawn exactly when the type is not 0.
            assertEquals(type != 0, wave > 0);
            touch(keyboard, MotionEvent.ACTION_UP, 0, keyboard.getWidth() - 1, 1);
        }
    }
}
