package com.lorletia.lab.picopico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.lorletia.lab.picopico.activity.main.MainActivity;
import com.lorletia.lab.picopico.activity.setting.SettingsPreferences;
import com.lorletia.lab.picopico.component.knob.KnobView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import shadows.ShadowMidiOutputPort;

/** MIDI input: what a MIDI keyboard plugged in (the stand-in device) plays on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MidiInputTest {
    /** The loudest sample of the last buffer the engine pushed to the oscilloscope. */
    private static int loudest(final MainActivity activity) {
        return TestApp.loudest(TestApp.pushed(activity));
    }

    /** How many pixels of the keyboard are drawn in the held key's colour. */
    private static int heldPixels(final View keyboard) {
        final Bitmap bitmap = Bitmap.createBitmap(keyboard.getWidth(), keyboard.getHeight(), Bitmap.Config.ARGB_8888);
        keyboard.draw(new Canvas(bitmap));
        final int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int held = 0;
        for (final int pixel : pixels) if (pixel == 0xFFEF6C00) held++;
        return held;
    }

    /** Runs the app until the condition holds, for at most 2 s. */
    private static void until(final BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) TestApp.idle(20);
    }

    @Test
    public void keyboardBytesPlayNoteAndTurnKnobs() throws Exception {
        // From empty settings, as TestApp.start, with the oscilloscope on so that the engine
        // pushes what it renders.
        TestApp.clearSettings().setInt(SettingsPreferences.Setting.OSCILLOSCOPE_TYPE, 1).commit();
        final ActivityController<MainActivity> controller = TestApp.restart();
        final MainActivity activity = controller.get();
        final View keyboard = activity.findViewById(R.id.keyboard_view);
        assertEquals(0, loudest(activity));
        assertEquals(0, heldPixels(keyboard));
        ShadowMidiOutputPort.send(new byte[]{(byte) 0x90, 26, 100});  // note on: D1, the second white key
        until(() -> loudest(activity) > 1000 && heldPixels(keyboard) > 0);
        assertTrue("loudest " + loudest(activity), loudest(activity) > 1000);
        assertTrue(heldPixels(keyboard) > 0);
        ShadowMidiOutputPort.send(new byte[]{(byte) 0x80, 26, 0});  // note off
        until(() -> loudest(activity) == 0 && heldPixels(keyboard) == 0);
        assertEquals(0, loudest(activity));
        assertEquals(0, heldPixels(keyboard));
        final KnobView waveform = activity.findViewById(R.id.knob_waveform);
        final KnobView volume = activity.findViewById(R.id.knob_volume);
        ShadowMidiOutputPort.send(new byte[]{(byte) 0xC0, 2, (byte) 0xB0, 7, 64});  // program 2, volume 64 of 127
        TestApp.idle(0);
        assertEquals(2, waveform.getIntValue());
        assertEquals(7, volume.getIntValue());
        TestApp.finish(controller);
    }
}
