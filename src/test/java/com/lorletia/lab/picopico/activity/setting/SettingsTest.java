/*
 * Opens SettingsActivity from MainActivity's settings button, taps its knobs, goes back, then
 * checks both the main screen's views and the values in SettingsPreferences. open and back perform
 * the activity switch by hand: open pauses and stops main and builds the settings activity from
 * the intent main started for a result; back presses back, finishes settings, restarts main and
 * delivers settings' result code and intent before resuming it. The tests cover the landscape
 * knobs and the display knobs, the about dialog that unlocks the envelope-type setting, and how
 * the landscape row count limits the width.
 */
package com.lorletia.lab.picopico.activity.setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.callInstanceMethod;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lorletia.lab.picopico.R;
import com.lorletia.lab.picopico.TestApp;
import com.lorletia.lab.picopico.activity.main.MainActivity;
import com.lorletia.lab.picopico.activity.setting.SettingsPreferences.Setting;
import com.lorletia.lab.picopico.component.knob.KnobView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, opened from the main screen's settings button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static ActivityController<SettingsActivity> open(ActivityController<MainActivity> main) {
        main.get().findViewById(R.id.button_settings).performClick();
        main.pause().stop();
        // The intent comes from startActivityForResult, so back can later return the result with
        // the same request.
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main.get()).getNextStartedActivityForResult().intent).setup();
    }

    /** Back on the settings screen; MainActivity, in front again, gets the result. */
    private static void back(ActivityController<MainActivity> main, ActivityController<SettingsActivity> settings) {
        // The reference is kept because the result code and result intent are read after finish.
        SettingsActivity s = settings.get();
        s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestApp.finish(settings);
        // Main must be restarted before it receives the result, so it is in the started state when
        // onActivityResult runs, and it resumes only afterwards.
        shadowOf(main.restart().get()).receiveResult(s.getIntent(), shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        main.resume();
        TestApp.idle(0);
    }

    /** A user's taps on a knob, each a step up (wrapping after the last); gives its value. */
    private static int tap(ActivityController<SettingsActivity> settings, int id, int taps) {
        // Each tap is a down and an up at (1, 1), 1 ms apart; zero taps just read the current
        // value.
        KnobView knob = settings.get().findViewById(id);
        for (int i = 0; i < taps; i++) {
            knob.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            knob.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        return knob.getIntValue();
    }

    private static boolean fullscreen(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void backShowsTheNewValuesOnTheMainScreenAndStoresThem() throws Exception {
        // Landscape qualifiers, so that the landscape rows and width knobs are used.
        RuntimeEnvironment.setQualifiers("+land");
        ActivityController<MainActivity> main = TestApp.start();
        SettingsPreferences stored = SettingsPreferences.getInstance(main.get());
        // The flag is stored before settings open, so the envelope-type setting is available to
        // tap.
        stored.setInt(Setting.SECRET_ADSR_FLAG, 1).commit();
        ActivityController<SettingsActivity> settings = open(main);
        // The width knob appears twice, so it gets two taps and every other knob gets one.
        for (int id : new int[]{R.id.knob_rows_land, R.id.knob_width_land, R.id.knob_width_land, R.id.knob_key_theme,
                R.id.knob_oscilloscope, R.id.knob_envelope_type, R.id.knob_orientation, R.id.knob_status_bar}) tap(settings, id, 1);
        // The status-bar tap takes effect on the settings window at once.
        assertTrue(fullscreen(settings.get()));
        back(main, settings);

        MainActivity m = main.get();
        View scale = m.findViewById(R.id.scale_keyboard_view);
        // The views' getters are called by name through reflection. Rows 1 and octave 2 follow the
        // single rows tap and the two width taps.
        assertEquals("1 2 1 1", callInstanceMethod(scale, "getRows") + " " + callInstanceMethod(scale, "getOctave") + " "
                + callInstanceMethod(m.findViewById(R.id.keyboard_view), "getTheme") + " "
                + callInstanceMethod(m.findViewById(R.id.oscilloscope_view), "getRenderType"));
        // Envelope type 1 shows the ADSR attack knob and hides the FC envelope knob.
        assertEquals(View.VISIBLE, m.findViewById(R.id.knob_adsr_envelope_attack).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.knob_fc_envelope).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, m.getRequestedOrientation());
        assertTrue(fullscreen(m));
        // The keys follow the two rows: a touch low on the keyboard holds a key drawn in the lower row only.
        View keyboard = m.findViewById(R.id.keyboard_view);
        // Both points use the same x; low is at 90% of the height and high at 10%, so they fall in
        // the lower row and the upper row.
        int x = keyboard.getWidth() / 14, low = keyboard.getHeight() * 9 / 10, high = keyboard.getHeight() / 10;
        keyboard.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, low, 0));
        TestApp.idle(0);
        Bitmap frame = Bitmap.createBitmap(keyboard.getWidth(), keyboard.getHeight(), Bitmap.Config.ARGB_8888);
        keyboard.draw(new Canvas(frame));
        // The touched point in the lower row is drawn in the held-key colour and the point above
        // it is not, so only a lower-row key is held.
        assertEquals(0xFFEF6C00, frame.getPixel(x, low));
        assertNotEquals(0xFFEF6C00, frame.getPixel(x, high));
        // Orientation and status bar reach the main screen from storage only.
        assertEquals("1 2 1 1 1", stored.getInt(Setting.KEYBOARD_LANDSCAPE_ROWS) + " " + stored.getInt(Setting.KEYBOARD_LANDSCAPE_WIDTH) + " "
                + stored.getInt(Setting.KEYBOARD_THEME) + " " + stored.getInt(Setting.OSCILLOSCOPE_TYPE) + " " + stored.getInt(Setting.ENVELOPE_TYPE));
        // Only main is finished here, because back has already finished settings.
        TestApp.finish(main);
    }

    @Test
    public void aboutOkUnlocksTheEnvelopeTypeSetting() throws Exception {
        ActivityController<MainActivity> main = TestApp.start();
        ActivityController<SettingsActivity> settings = open(main);
        SettingsActivity s = settings.get();
        View secret = s.findViewById(R.id.secret_setting);
        assertEquals(View.GONE, secret.getVisibility());
        s.findViewById(R.id.button_about).performClick();
        TestApp.idle(0);
        AlertDialog about = (AlertDialog) ((DialogFragment) s.getSupportFragmentManager().findFragmentByTag("ABOUT_THIS_APP")).getDialog();
        // The about message begins with a version line.
        assertTrue(((TextView) about.findViewById(android.R.id.message)).getText().toString().startsWith("Version 1.0\n"));
        about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle(0);
        // OK stores the flag at once, but the setting is revealed only after a short delay, so it
        // is still hidden here.
        assertEquals(1, SettingsPreferences.getInstance(s).getInt(Setting.SECRET_ADSR_FLAG));
        assertEquals(View.GONE, secret.getVisibility());
        // 200 ms of looper time runs the delayed reveal and its toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, secret.getVisibility());
        assertEquals(s.getString(R.string.add_adsr_envelope), ShadowToast.getTextOfLatestToast());
        back(main, settings);
        // Reopened, the settings screen shows the setting from the stored flag.
        settings = open(main);
        assertEquals(View.VISIBLE, settings.get().findViewById(R.id.secret_setting).getVisibility());
        back(main, settings);
        TestApp.finish(main);
    }

    /** Taps on the landscape rows knob, then on the width knob; gives the width shown. */
    private static int width(ActivityController<SettingsActivity> settings, int rowTaps, int widthTaps) {
        tap(settings, R.id.knob_rows_land, rowTaps);
        return tap(settings, R.id.knob_width_land, widthTaps);
    }

    @Test
    public void twoRowsLimitTheLandscapeWidthWhichComesBackWithOneRow() throws Exception {
        ActivityController<MainActivity> main = TestApp.start();
        ActivityController<SettingsActivity> settings = open(main);
        // Five width taps give 5 with one row. A rows tap to two rows shows 3, another back to one
        // row restores 5, and a third shows 3 again.
        assertEquals("5 3 5 3", width(settings, 0, 5) + " " + width(settings, 1, 0) + " " + width(settings, 1, 0) + " " + width(settings, 1, 0));
        back(main, settings);
        // Stored: two rows and the remembered width 5, shown as 3 at the next opening.
        assertEquals(5, SettingsPreferences.getInstance(main.get()).getInt(Setting.KEYBOARD_LANDSCAPE_WIDTH));
        settings = open(main);
        // A width picked under two rows replaces the remembered one.
        assertEquals("3 5 0 0", width(settings, 0, 0) + " " + width(settings, 1, 0) + " " + width(settings, 1, 1) + " " + width(settings, 1, 0));
        back(main, settings);
        TestApp.finish(main);
    }
}
