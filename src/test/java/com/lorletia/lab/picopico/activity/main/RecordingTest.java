/*
 * Robolectric tests that use the main screen's record toggle as a user would, then check the saved
 * file, the dialogs, the toasts or the permission request that follow. The activity tests fake a
 * granted storage permission and free space through ShadowStatFs before TestApp starts
 * MainActivity, because the toggle checks both before it records. Dialogs are found by their
 * fragment tags and their buttons are clicked directly, and TestApp.idle runs the queued work
 * between steps. One test drives WavRecorder on its own, with no activity, to check a frame and a
 * stop that are queued before its writer runs.
 */
package com.lorletia.lab.picopico.activity.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.util.StorageUtils;

import com.lorletia.lab.picopico.R;
import com.lorletia.lab.picopico.TestApp;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The record toggle of the main screen: a take saved as a WAV file, and the toggle's refusals. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * The permission that startAndTapRecord grants, and that the no-permission test expects to be
     * requested.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Finds the DialogFragment with the given tag and fails with the tag as the message if it is
     * absent; the casts expect an AlertDialog from androidx.
     */
    private static AlertDialog dialog(final MainActivity activity, final String tag) {
        final DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    /**
     * Sends one single-pointer event with the same down and event time at a quarter of the view's
     * width and 80% of its height. On the keyboard this lands in the lower part, so an ACTION_DOWN
     * followed later by an ACTION_UP holds one key.
     */
    private static void touch(final View view, final int action) {
        final long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 4f, view.getHeight() * 0.8f, 0));
    }

    /** Starts the app with the storage permission and free space, then taps the record toggle. */
    private static ActivityController<MainActivity> startAndTapRecord() {
        // The grant must come before the click, otherwise the toggle resets and asks for the
        // permission, as toggleResetsWithoutPermissionOrSpace shows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // The arguments are the block count, free blocks and available blocks. With Robolectric's
        // 4096-byte blocks, 500,000 blocks are about 2 GB, far more than one minute of 16-bit mono
        // at 44100 Hz needs (60 × 44100 × 2 = 5,292,000 bytes).
        ShadowStatFs.registerStats(StorageUtils.getStoragePath(), 1_000_000, 500_000, 500_000);
        final ActivityController<MainActivity> controller = TestApp.start();
        controller.get().findViewById(R.id.toggle_button_rec).performClick();
        // Lets the posted work run so that the recording confirmation fragment exists before
        // callers look it up.
        TestApp.idle(0);
        return controller;
    }

    @Test
    public void takeIsSavedAsWavUnderTypedName() throws Exception {
        final ActivityController<MainActivity> controller = startAndTapRecord();
        final MainActivity activity = controller.get();
        final CompoundButton toggle = activity.findViewById(R.id.toggle_button_rec);
        final AlertDialog confirm = dialog(activity, "DIALOG_CONFIRMATION_RECORDING");
        // The confirmation text must name the one-minute limit.
        assertTrue(((TextView) confirm.findViewById(android.R.id.message)).getText().toString().contains("1 minute"));
        // Confirming starts the take; the 100 ms idle gives the toggle time to show the checked
        // state.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(100);
        assertTrue(toggle.isChecked());
        final View keyboard = activity.findViewById(R.id.keyboard_view);
        // Holding a key for about 300 ms puts a tone into the take, which the loudness check below
        // needs.
        touch(keyboard, MotionEvent.ACTION_DOWN);
        TestApp.idle(300);
        touch(keyboard, MotionEvent.ACTION_UP);
        TestApp.idle(100);
        // The second click stops recording and opens the rename dialog.
        toggle.performClick();
        TestApp.idle(200);
        assertFalse(toggle.isChecked());
        final AlertDialog rename = dialog(activity, "FILE_RENAME_DIALOG");
        ((EditText) rename.findViewById(R.id.edit_text_file_name)).setText(" my take? ");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(0);
        // The typed " my take? " is expected as "my_take_.wav": the outer spaces are dropped, and
        // the inner space and the question mark each become an underscore. The folder is the
        // storage path plus the package name.
        final File file = new File(StorageUtils.getStoragePath() + "/" + activity.getPackageName(), "my_take_.wav");
        assertTrue(file.getPath(), file.exists());
        final byte[] bytes = Files.readAllBytes(file.toPath());
        // WAV header fields are little-endian, so the buffer order must be set before any
        // multi-byte read.
        final ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        final byte[] id = new byte[4];
        wav.get(id);
        assertArrayEquals("RIFF".getBytes(), id);
        // The RIFF size counts everything after its first 8 bytes.
        assertEquals(bytes.length - 8, wav.getInt());
        wav.get(id);
        assertArrayEquals("WAVE".getBytes(), id);
        wav.get(id);
        assertArrayEquals("fmt ".getBytes(), id);
        // A 16-byte fmt chunk, format 1 (PCM) and 1 channel.
        assertEquals(16, wav.getInt());
        assertEquals(1, wav.getShort());
        assertEquals(1, wav.getShort());
        assertEquals(44100, wav.getInt());
        // Byte rate = 44100 samples/s × 1 channel × 2 bytes = 88200; block align 2, 16 bits per
        // sample.
        assertEquals(88200, wav.getInt());
        assertEquals(2, wav.getShort());
        assertEquals(16, wav.getShort());
        wav.get(id);
        assertArrayEquals("data".getBytes(), id);
        // The data size is the file length minus the 44-byte header, so nothing follows the
        // samples.
        assertEquals(bytes.length - 44, wav.getInt());
        // At least 10,240 bytes, which is 5 × 1024 samples at 2 bytes each.
        assertTrue(bytes.length - 44 >= 2 * 1024 * 5);
        int loudest = 0;
        while (wav.hasRemaining()) loudest = Math.max(loudest, Math.abs(wav.getShort()));
        // A peak above 1000 shows that the held key was recorded and the take is not silence.
        assertTrue("loudest sample " + loudest, loudest > 1000);
        TestApp.finish(controller);
    }

    @Test
    public void pauseClosesTheConfirmationAndBackOnRenameKeepsTheDefaultName() throws Exception {
        final ActivityController<MainActivity> controller = startAndTapRecord();
        final MainActivity activity = controller.get();
        final CompoundButton toggle = activity.findViewById(R.id.toggle_button_rec);
        dialog(activity, "DIALOG_CONFIRMATION_RECORDING");
        // A pause while the confirmation is up must remove it and leave the toggle unchecked, so a
        // later click starts over.
        controller.pause().resume();
        TestApp.idle(0);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DIALOG_CONFIRMATION_RECORDING"));
        assertFalse(toggle.isChecked());
        toggle.performClick();
        TestApp.idle(0);
        dialog(activity, "DIALOG_CONFIRMATION_RECORDING").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(100);
        toggle.performClick();
        TestApp.idle(200);
        // Backing out of the rename dialog still saves the take, under a default name, and shows a
        // toast saying so.
        dialog(activity, "FILE_RENAME_DIALOG").onBackPressed();
        TestApp.idle(0);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FILE_RENAME_DIALOG"));
        assertEquals(activity.getString(R.string.saved_default_file_name), ShadowToast.getTextOfLatestToast());
        // Pattern.quote makes any special characters in the app name match literally. The rest
        // expects an underscore, eight digits, an underscore, six digits and ".wav".
        final String defaultName = Pattern.quote(activity.getString(R.string.app_name)) + "_\\d{8}_\\d{6}\\.wav";
        final String[] files = new File(StorageUtils.getStoragePath() + "/" + activity.getPackageName()).list((dir, name) -> name.matches(defaultName));
        assertEquals(1, files.length);
        TestApp.finish(controller);
    }

    /**
     * A frame and a stop both queued right after start, before the executor runs the writer, must
     * still produce a complete file.
     */
    @Test
    public void framesAndAStopThatComeBeforeTheWriterRunsAreKept() throws Exception {
        // The target folder is made first, and open is given it by name.
        new File(StorageUtils.getStoragePath(), "takes").mkdirs();
        final WavRecorder recorder = new WavRecorder(44100, 1024);
        recorder.setMaxSeconds(60);
        recorder.setMinFreeSpace(1_000_000);
        recorder.open(StorageUtils.getStoragePath(), "takes", "early.wav");
        // A one-element array lets the anonymous listener store either the status or the
        // exception, which the assertions read afterwards.
        final Object[] result = new Object[1];
        recorder.setListener(new WavRecorder.RecordListener() {
            @Override
            public void onRecorded(final WavRecorder.RecordStatus status, final String fileName) {
                result[0] = status;
            }

            @Override
            public void onError(final Exception ex) {
                result[0] = ex;
            }
        });
        recorder.start();
        recorder.enqueue(new short[]{1000, -1000});
        recorder.stopRecording();
        // Idling runs the writer, which must handle the queued frame before it acts on the stop.
        TestApp.idle(300);
        assertEquals(WavRecorder.RecordStatus.SUCCESSFUL, result[0]);
        // 48 bytes is the 44-byte header plus two 16-bit samples.
        assertEquals(48, new File(StorageUtils.getStoragePath() + "/takes", "early.wav").length());
        // Shuts the recorder's executor down after the check.
        recorder.shutdownExecutor();
    }

    @Test
    public void toggleResetsWithoutPermissionOrSpace() throws Exception {
        // Only 1000 blocks are registered, and no permission is granted here.
        ShadowStatFs.registerStats(StorageUtils.getStoragePath(), 1000, 1000, 1000);
        final ActivityController<MainActivity> controller = TestApp.start();
        final MainActivity activity = controller.get();
        final CompoundButton toggle = activity.findViewById(R.id.toggle_button_rec);
        // No permission: the toggle resets and the permission is asked for.
        toggle.performClick();
        TestApp.idle(0);
        assertFalse(toggle.isChecked());
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 16 is the one that the grant at onRequestPermissionsResult below is
        // delivered with.
        assertEquals(16, request.requestCode);
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        // The grant checks the toggle again; 4 MB free is less than a minute needs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // The framework callback is simulated directly, because the grant alone does not call it
        // back.
        activity.onRequestPermissionsResult(16, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        TestApp.idle(0);
        assertFalse(toggle.isChecked());
        // After the grant the toggle is tried again and is refused for lack of space: the message
        // dialog appears, and no recording confirmation does.
        final AlertDialog message = dialog(activity, "CONFIRMATION_DIALOG");
        assertEquals(activity.getString(R.string.msg_not_enough_space),
                ((TextView) message.findViewById(android.R.id.message)).getText().toString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DIALOG_CONFIRMATION_RECORDING"));
        TestApp.finish(controller);
    }
}
