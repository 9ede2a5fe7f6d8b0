/*
 * Drives the waveform memory editor through MainActivity as a user would. open picks a memory in
 * the wave-edit dialog and builds EditorActivity from the intent MainActivity started for result.
 * draw strokes a 32-column, 16-level shape across the editor view, and close finishes the editor
 * and hands its result back. The tests then read what was stored, through SettingsPreferences or
 * by drawing the select dialog's preview. menu reports after each step which of Apply, Restore and
 * Restore preset are enabled. open needs a main controller from TestApp.start, and close must run
 * before that controller is finished.
 */
package com.lorletia.lab.picopico.activity.editor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.lorletia.lab.picopico.R;
import com.lorletia.lab.picopico.TestApp;
import com.lorletia.lab.picopico.activity.main.MainActivity;
import com.lorletia.lab.picopico.activity.setting.SettingsPreferences;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

/** The waveform memory editor, opened from the main screen's wave-edit button. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * Levels 0, 2, ... 14 repeated four times, all within the 0 to 15 range that draw maps onto
     * the view's 16 rows.
     */
    private static final int[] SHAPE = new int[32];
    static { for (int i = 0; i < 32; i++) SHAPE[i] = (i % 8) * 2; }

    private static ListView list(AppCompatActivity activity, String tag) {
        // Looks up a shown DialogFragment by tag; if no fragment has that tag the call fails with
        // a NullPointerException, so callers idle first so the fragment gets added.
        return ((AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog()).getListView();
    }

    /** Wave-edit button, a memory in its dialog, EditorActivity from the intent MainActivity started. */
    private static ActivityController<EditorActivity> open(ActivityController<MainActivity> main, int memory) {
        main.get().findViewById(R.id.button_wave_edit).performClick();
        // Runs the main loop so that the dialog fragment the click shows is added before it is
        // looked up.
        TestApp.idle(0);
        ListView list = list(main.get(), "DIALOG_EDIT_WAVEFORM_MEMORY");
        // The row view is built straight from the adapter, so the click works whether or not the
        // list has been laid out; position and id are both the memory index.
        list.performItemClick(list.getAdapter().getView(memory, null, list), memory, memory);
        // Pauses and stops MainActivity, as Android does when the editor covers it, so that close
        // can restart and resume it.
        main.pause().stop();
        // Robolectric only records an activity started for result; that intent, with what
        // MainActivity put in it, is used to build the editor.
        return Robolectric.buildActivity(EditorActivity.class, shadowOf(main.get()).getNextStartedActivityForResult().intent).setup();
    }

    /** The editor ends and MainActivity, back in front, gets its result. */
    private static void close(ActivityController<MainActivity> main, ActivityController<EditorActivity> editor) {
        TestApp.finish(editor);
        // Restarts MainActivity, then passes it the editor's result code and data with the
        // editor's intent as the request being answered, all before resume, as Android delivers
        // results.
        shadowOf(main.restart().get()).receiveResult(editor.get().getIntent(), shadowOf(editor.get()).getResultCode(), shadowOf(editor.get()).getResultIntent());
        main.resume();
        TestApp.idle(0);
    }

    /** One stroke across editor_view through each column's level. */
    private static void draw(EditorActivity editor, int[] levels) {
        View view = editor.findViewById(R.id.editor_view);
        // Column width and row height. Level L is touched at (15.5 - L) row heights from the top,
        // the middle of its row: for a 320 px tall view, level 14 lands at y 30 and level 0 at y
        // 310.
        float xs = view.getWidth() / 32f, ys = view.getHeight() / 16f;
        // The first point is a down and the rest are moves, one millisecond of event time apart,
        // so the 32 points make a single stroke; the up at time 40 ends it.
        for (int i = 0; i < 32; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(0, i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, (i + 0.5f) * xs, (15.5f - levels[i]) * ys, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void drawnMemoryIsSavedAndShownInTheSelectDialog() throws Exception {
        ActivityController<MainActivity> main = TestApp.start();
        // Memory index 1 is the second memory, listed as Memory 2.
        ActivityController<EditorActivity> editor = open(main, 1);
        draw(editor.get(), SHAPE);
        // Apply stores the drawing and OK ends the editor.
        editor.get().findViewById(R.id.editor_apply_button).performClick();
        editor.get().findViewById(R.id.editor_ok_button).performClick();
        close(main, editor);
        // A full finish and restart means the select dialog must show the memory as it survived
        // the activity's end.
        TestApp.finish(main);
        main = TestApp.restart();
        main.get().findViewById(R.id.waveform_name).performClick();
        TestApp.idle(0);
        // Memory 2's row follows the 5 built-in waveforms; its preview is drawn at 10 px a level.
        ListView list = list(main.get(), "DIALOG_SELECT_WAVEFORM");
        // Row 6 follows the five built-in waveforms and Memory 1.
        View preview = list.getAdapter().getView(6, null, list).findViewById(R.id.waveform_view_item);
        // 320 by 160 gives 10 px per column and 10 px per level.
        preview.layout(0, 0, 320, 160);
        Bitmap bitmap = Bitmap.createBitmap(320, 160, Bitmap.Config.ARGB_8888);
        preview.draw(new Canvas(bitmap));
        for (int i = 0; i < 32; i++) {
            // Scans down from the top, in the middle of column i, to the first pixel that is not
            // fully transparent.
            int top = 0;
            while (top < 160 && bitmap.getPixel(i * 10 + 5, top) == 0) top++;
            // The drawn top of level L lies in row 15 - L, and (top + 5) / 10 rounds it back: a
            // top near y 10 gives 15 - 1 = 14, and a top near y 150 gives 15 - 15 = 0.
            assertEquals(SHAPE[i], 15 - (top + 5) / 10);
        }
        TestApp.finish(main);
    }

    @Test
    public void recreationKeepsTheMemoryBeingEditedAndTheAppliedOnes() throws Exception {
        ActivityController<MainActivity> main = TestApp.start();
        // Edits memory index 0, Memory 1.
        ActivityController<EditorActivity> editor = open(main, 0);
        draw(editor.get(), SHAPE);
        editor.get().findViewById(R.id.editor_apply_button).performClick();
        // A tap on this knob moves the editor on to Memory 2, so the clear below acts on Memory 2.
        View knob = editor.get().findViewById(R.id.knob_editor_waveform_name);
        knob.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, 1, 1, 0));
        menu(editor.get(), R.id.menu_clear);
        // Recreation has to keep Memory 2 as the memory being edited, with its unapplied clear, as
        // well as Memory 1's applied shape; OK then stores both.
        editor.recreate();
        editor.get().findViewById(R.id.editor_ok_button).performClick();
        close(main, editor);
        List<int[]> stored = SettingsPreferences.getInstance(editor.get()).loadPresets(editor.get().getResources());
        // Memory 1 holds the applied shape and Memory 2 is all zeros, so the clear made before
        // recreation survived and OK stored it.
        assertArrayEquals(SHAPE, stored.get(0));
        assertArrayEquals(new int[32], stored.get(1));
        TestApp.finish(main);
    }

    /** Picks item (if not 0) in the more menu, then gives Apply, Restore and Restore preset: enabled or not. */
    private static String menu(EditorActivity editor, int item) {
        editor.findViewById(R.id.editor_more_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly, as picking the item would.
        if (item != 0) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        // A second click builds a fresh popup whose items' enabled states reflect the pick.
        editor.findViewById(R.id.editor_more_button).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        // Returned as three words: Apply, Restore, Restore preset, for example "true true false".
        return editor.findViewById(R.id.editor_apply_button).isEnabled() + " " + menu.findItem(R.id.menu_restore).isEnabled()
                + " " + menu.findItem(R.id.menu_restore_preset_data).isEnabled();
    }

    @Test
    public void applyAndMenuItemsAreEnabledOnlyWhenTheyWouldChangeSomething() throws Exception {
        ActivityController<MainActivity> main = TestApp.start();
        ActivityController<EditorActivity> controller = open(main, 0);
        EditorActivity editor = controller.get();
        View apply = editor.findViewById(R.id.editor_apply_button);
        // Nothing is edited yet: the memory matches both what is stored and its preset.
        assertEquals("false false false", menu(editor, 0));
        draw(editor, SHAPE);
        // The drawing differs from both the stored memory and the preset.
        assertEquals("true true true", menu(editor, 0));
        apply.performClick();
        // Once applied, the drawing is stored, so only the preset still differs.
        assertEquals("false false true", menu(editor, 0));
        // Restore preset brings the preset back, which now differs from the stored drawing but not
        // from itself.
        assertEquals("true true false", menu(editor, R.id.menu_restore_preset_data));
        // Restore brings back the stored drawing.
        assertEquals("false false true", menu(editor, R.id.menu_restore));
        // Clear leaves all zeros, which differs from both.
        assertEquals("true true true", menu(editor, R.id.menu_clear));
        // Stores the cleared Memory 1.
        apply.performClick();
        // A tap on the knob moves to memory 2, dropping the unapplied drawing; the dice edits it.
        draw(editor, SHAPE);
        View knob = editor.findViewById(R.id.knob_editor_waveform_name);
        knob.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, 1, 1, 0));
        // Memory 2 is freshly loaded, so there is nothing to apply or restore.
        assertEquals("false false false", menu(editor, 0));
        editor.findViewById(R.id.button_randomly_button).performClick();
        TestApp.idle(0);
        // The dice changes Memory 2 once the main loop runs, which enables Apply.
        assertTrue(apply.isEnabled());
        // Back returns the stored memories: memory 1 cleared, memory 2 as it was.
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back ends the editor without storing the dice edit, as the asserts below check.
        close(main, controller);
        List<int[]> stored = SettingsPreferences.getInstance(editor).loadPresets(editor.getResources());
        assertArrayEquals(new int[32], stored.get(0));
        assertArrayEquals(editor.getResources().getIntArray(R.array.waveform_memory_2), stored.get(1));
        TestApp.finish(main);
    }
}
