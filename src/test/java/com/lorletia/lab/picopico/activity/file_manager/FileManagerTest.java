/*
 * Exercises FileManagerActivity, opened from the main screen, against real files written into the
 * app's folder under StorageUtils' storage path. write gives each file a known size and modified
 * time so that every sort has a known order. start writes the files, starts MainActivity from
 * empty settings and opens the manager, keeping the controllers in fields that end finishes after
 * each test. The helpers read the RecyclerView's rows and the toolbar title, drive the action
 * mode's menu and the confirm dialogs, and move the main looper's clock forward for delayed work
 * such as the snackbar's close.
 */
package com.lorletia.lab.picopico.activity.file_manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.util.StorageUtils;

import com.lorletia.lab.picopico.R;
import com.lorletia.lab.picopico.TestApp;
import com.lorletia.lab.picopico.activity.main.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    /**
     * Set by start; end skips any that are still null.
     */
    private ActivityController<MainActivity> main;
    private ActivityController<FileManagerActivity> manager;
    private FileManagerActivity activity;

    /** Writes the files in the app's folder, (i+1)*100 bytes long; by date the third, first, second. */
    public static File write(final String... names) throws Exception {
        final File dir = new File(StorageUtils.getStoragePath(), "com.lorletia.lab.picopico");
        dir.mkdirs();
        for (int i = 0; i < names.length; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, names[i]))) {
                out.write(new byte[(i + 1) * 100]);
            }
            // Each time is a fixed base plus (i + 1) % 3 million ms: index 0 gets +1,000,000,
            // index 1 gets +2,000,000, index 2 gets +0 and index 3 wraps round to +1,000,000. That
            // makes the third name the oldest.
            new File(dir, names[i]).setLastModified(1700000000000L + (i + 1) % 3 * 1000000L);
        }
        return dir;
    }

    /**
     * Grants storage, clicks the main screen's file-manager button and starts what it asks for.
     * FileProvider keeps the storage root it first read in a static cache, which would outlive
     * this test's storage in the JVM, so it is emptied first.
     */
    public static ActivityController<FileManagerActivity> open(final MainActivity main) throws Exception {
        final Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.findViewById(R.id.button_file_manager).performClick();
        // The click only records the intent under Robolectric; the assert checks that it targets
        // the manager before it is used to build one.
        final Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FileManagerActivity.class.getName(), intent.getComponent().getClassName());
        final ActivityController<FileManagerActivity> controller = Robolectric.buildActivity(FileManagerActivity.class, intent).setup();
        // Gives the app 200 ms of worker and UI time so the list is filled before any test reads
        // rows.
        TestApp.idle(200);
        return controller;
    }

    private File start(final String... names) throws Exception {
        // Files are written before the app starts, so the manager's first listing already contains
        // them.
        final File dir = write(names);
        main = TestApp.start();
        manager = open(main.get());
        activity = manager.get();
        return dir;
    }

    @After
    public void end() {
        // The manager is finished before MainActivity, the reverse of the order they started in.
        if (manager != null) TestApp.finish(manager);
        if (main != null) TestApp.finish(main);
    }

    private static void advance(final long ms) {
        // idleFor moves the main looper's clock forward and runs whatever falls due, so 6000 ms
        // pass without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private View row(final int position) {
        // Only rows the RecyclerView has bound have a view holder; for an unbound position this
        // gets null and throws.
        return ((RecyclerView) activity.findViewById(R.id.file_manager_recycler_view)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(final View view, final int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The names the rows show, in order, and the toolbar's title. */
    private String rows() {
        // Lets pending posts run before the rows are read.
        advance(50);
        final StringBuilder names = new StringBuilder();
        for (int i = 0; i < ((RecyclerView) activity.findViewById(R.id.file_manager_recycler_view)).getAdapter().getItemCount(); i++) {
            names.append(text(row(i), R.id.text_file_name)).append(' ');
        }
        // Each name is followed by a space; with no rows the result starts at the slash, as in "/
        // 0 items".
        return names + "/ " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle();
    }

    private String sort(final int key, final int direction) {
        // The sort key and the direction are separate menu items, picked in that order.
        shadowOf(activity).clickMenuItem(key);
        shadowOf(activity).clickMenuItem(direction);
        return rows();
    }

    /** Picks an item of the action mode's menu (its overflow); returns the mode's title. */
    private String actionMode(final int itemId) {
        final ActionBarContextView bar = activity.findViewById(androidx.appcompat.R.id.action_mode_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            // Any ActionMenuView child of the mode bar is asked to perform the item, which reaches
            // items in its overflow too.
            if (bar.getChildAt(i) instanceof ActionMenuView) ((ActionMenuView) bar.getChildAt(i)).getMenu().performIdentifierAction(itemId, 0);
        }
        advance(50);
        // The mode's title counts the selection, as "1 file" or "2 files".
        return bar.getTitle().toString();
    }

    private AlertDialog dialog(final String tag) {
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private void ok(final AlertDialog dialog) {
        // Presses the positive button, then runs 50 ms of looper time for what the press posts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(50);
    }

    private void rename(final int position, final String name) {
        // A long press starts the action mode with this row as the only selection.
        row(position).performLongClick();
        assertEquals("1 file", actionMode(R.id.file_manager_menu_rename_file));
        ((EditText) dialog("FILE_RENAME_DIALOG").findViewById(R.id.edit_text_file_name)).setText(name);
        ok(dialog("FILE_RENAME_DIALOG"));
    }

    @Test
    public void listsCountsSortsAndRefreshes() throws Exception {
        // Sizes are 100, 200, 300 and 400 bytes; times are +1,000,000, +2,000,000, +0 and
        // +1,000,000 ms. Only the three .wav files are listed.
        final File dir = start("a.wav", "c.wav", "B.wav", "notes.txt");
        // Name order ignores case: a, B, c.
        assertEquals("a.wav B.wav c.wav / 3 items", rows());
        // Row 0 is a.wav: 100 bytes, modified at base + 1,000,000 ms, formatted in the default
        // time zone.
        assertEquals(Formatter.formatFileSize(activity, 100) + new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(1700001000000L)),
                text(row(0), R.id.text_file_size) + text(row(0), R.id.text_file_last_modified));
        // By size: a 100, c 200, B 300.
        assertEquals("a.wav c.wav B.wav / 3 items", sort(R.id.sort_by_size, R.id.ascending_order));
        assertEquals("B.wav c.wav a.wav / 3 items", sort(R.id.sort_by_size, R.id.descending_order));
        // By time: B +0, a +1,000,000, c +2,000,000.
        assertEquals("B.wav a.wav c.wav / 3 items", sort(R.id.sort_by_modified, R.id.ascending_order));
        assertEquals("c.wav a.wav B.wav / 3 items", sort(R.id.sort_by_modified, R.id.descending_order));
        assertEquals("a.wav B.wav c.wav / 3 items", sort(R.id.sort_by_name, R.id.ascending_order));
        for (final File file : dir.listFiles()) file.delete();
        // With every file gone from disk, refresh has to scan again, which leaves no rows and
        // shows a toast.
        shadowOf(activity).clickMenuItem(R.id.file_manager_menu_refresh);
        TestApp.idle(200);
        assertEquals("/ 0 items", rows());
        assertEquals("No recordings", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renamesOneFileKeepingItsExtensionAndRefusesATakenName() throws Exception {
        final File dir = start("a.wav", "b.wav");
        // The name is trimmed at its ends, inner spaces become underscores, and the .wav extension
        // is kept: " take 2 " becomes take_2.wav.
        rename(0, " take 2 ");
        assertTrue(new File(dir, "take_2.wav").exists() && !new File(dir, "a.wav").exists());
        // Sorted by name, b.wav now comes first.
        assertEquals("b.wav take_2.wav / 2 items", rows());
        // Renaming b.wav to take_2 would produce take_2.wav, which exists, so a toast refuses it
        // and b.wav stays.
        rename(0, "take_2");
        assertEquals("That file name is already taken", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(dir, "b.wav").exists());
    }

    @Test
    public void deletesWhenTheSnackbarClosesButNotAfterUndo() throws Exception {
        final File dir = start("a.wav", "b.wav", "c.wav");
        row(0).performLongClick();
        // While the action mode is on, a tap adds the row to the selection, which makes two.
        row(1).performClick();
        assertEquals("2 files", actionMode(R.id.file_manager_menu_delete_file));
        ok(dialog("DIALOG_FILE_DELETE"));
        // The deleted rows leave the list at once.
        assertEquals("c.wav / 1 item", rows());
        // Undo on the snackbar brings them back.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // 6000 ms of looper time and then real idle time let the snackbar close and its work
        // finish; after undo no file is removed.
        advance(6000);
        TestApp.idle(200);
        assertEquals("a.wav b.wav c.wav / 3 items", rows());
        assertEquals(3, dir.list().length);

        row(1).performLongClick();
        actionMode(R.id.file_manager_menu_delete_file);
        ok(dialog("DIALOG_FILE_DELETE"));
        // The file is still on disk while the snackbar shows.
        assertTrue(new File(dir, "b.wav").exists());
        advance(6000);
        TestApp.idle(200);
        // It is removed once the snackbar has closed.
        assertFalse(new File(dir, "b.wav").exists());
        assertEquals("a.wav c.wav / 2 items", rows());
    }

    @Test
    public void recreationKeepsTheSelectedFilesThoughOthersWereRemoved() throws Exception {
        final File dir = start("a.wav", "b.wav", "c.wav");
        // Selects c.wav, the third row.
        row(2).performLongClick();
        // a.wav disappears from disk without the activity knowing.
        new File(dir, "a.wav").delete();
        manager.recreate();
        activity = manager.get();
        TestApp.idle(200);
        assertEquals("b.wav c.wav / 2 items", rows());
        // c.wav, now row 1 instead of row 2, is still selected, so the selection follows the file
        // and not its position.
        assertTrue(!row(0).isSelected() && row(1).isSelected());
    }

    @Test
    public void sharesTheSelectionAsContentUrisOrAlertsWithNoApp() throws Exception {
        start("a.wav", "b.wav");
        row(1).performLongClick();
        // Select all widens the selection from b.wav to both files.
        shadowOf(activity).clickMenuItem(R.id.file_manager_menu_select_all);
        assertEquals("2 files", actionMode(R.id.file_manager_menu_send_file));
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        // The flags are masked so that only the read grant is compared.
        assertEquals(Intent.ACTION_SEND_MULTIPLE + " audio/wav " + Intent.FLAG_GRANT_READ_URI_PERMISSION,
                intent.getAction() + " " + intent.getType() + " " + (intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION));
        final String base = "content://com.lorletia.lab.picopico.file_provider/recordings/";
        // One content URI per selected file, in name order, under the file provider's recordings
        // path.
        assertEquals(Arrays.asList(Uri.parse(base + "a.wav"), Uri.parse(base + "b.wav")),
                intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // From here on, Robolectric refuses to start an activity that nothing resolves, so the
        // send finds no app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        actionMode(R.id.file_manager_menu_send_file);
        // The failed send is reported in a confirmation dialog.
        assertEquals("No app found to share with", text(dialog("CONFIRMATION_DIALOG").getWindow().getDecorView(), android.R.id.message));
    }
}
