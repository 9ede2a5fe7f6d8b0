/*
 * Taps a WAV file in the file manager, checks the view intent it starts, and plays that intent in
 * TinyPlayerActivity. ShadowMediaPlayer is given a 10 s duration for the file's URI, and time
 * moves only when the main looper is idled, so the elapsed text and the seek bar can be checked at
 * exact points through play, pause, seek and the end. A second test gives the player an intent
 * with the wrong type and one with no data, and reads the error text for each.
 */
package com.lorletia.lab.picopico.activity.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorletia.lab.picopico.R;
import com.lorletia.lab.picopico.TestApp;
import com.lorletia.lab.picopico.activity.file_manager.FileManagerActivity;
import com.lorletia.lab.picopico.activity.file_manager.FileManagerTest;
import com.lorletia.lab.picopico.activity.main.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TinyPlayerTest {
    /** Runs the UI loop for the given time; then the text of the view. */
    private static String after(final long ms, final TinyPlayerActivity player, final int id) {
        // Moving the main looper's clock runs every progress update and media-player event
        // scheduled in that span, so the text read afterwards reflects exactly that much play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    @Test
    public void playsATappedFilePausesSeeksAndStopsAtTheEnd() throws Exception {
        // FileManagerTest.write puts a.wav into the folder the manager lists, so that row 0 is
        // this file.
        FileManagerTest.write("a.wav");
        final ActivityController<MainActivity> main = TestApp.start();
        final ActivityController<FileManagerActivity> manager = FileManagerTest.open(main.get());
        ((RecyclerView) manager.get().findViewById(R.id.file_manager_recycler_view)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Tapping the row does not open the player itself; the test takes the intent the manager
        // started and builds the player from it.
        final Intent intent = shadowOf(manager.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " content://com.lorletia.lab.picopico.file_provider/recordings/a.wav audio/wav",
                intent.getAction() + " " + intent.getData() + " " + intent.getType());
        // As a phone's decoder would, the media player finds the file 10 s long.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), intent.getData()),
                new ShadowMediaPlayer.MediaInfo(10000, 100));
        final ActivityController<TinyPlayerActivity> controller = Robolectric.buildActivity(TinyPlayerActivity.class, intent).setup();
        final TinyPlayerActivity player = controller.get();
        final SeekBar bar = player.findViewById(R.id.tiny_player_seek_bar);
        final View button = player.findViewById(R.id.tiny_player_play_button);
        assertEquals("Chiptune Synth Player a.wav", after(0, player, R.id.tiny_player_name) + " " + after(0, player, R.id.tiny_player_file_name));
        // Prepared, it plays; the bar moves in steps of about 200 ms.
        assertEquals("0:01 / 0:10", after(1500, player, R.id.tiny_player_duration_text));
        final int played = bar.getProgress();
        button.performClick();
        // Paused, 2 more seconds change neither the text nor the bar.
        assertEquals("0:01 / 0:10", after(2000, player, R.id.tiny_player_duration_text));
        assertEquals(played, bar.getProgress());
        // A touch on the bar's middle seeks there, still paused.
        final float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
        assertEquals("0:05 / 0:10", after(1000, player, R.id.tiny_player_duration_text));
        assertEquals(5000, bar.getProgress());
        button.performClick();
        // Resumed at 5000 ms, 1.8 s later the text shows 0:06, and with updates about every 200 ms
        // the bar is past 6400.
        assertEquals("0:06 / 0:10", after(1800, player, R.id.tiny_player_duration_text));
        assertTrue(bar.getProgress() > 6400);
        // About 6.8 s after the seek point the 10 s end has passed; the text stops at the duration
        // and the button is selected.
        assertEquals("0:10 / 0:10", after(4200, player, R.id.tiny_player_duration_text));
        assertTrue(button.isSelected());
        // Finished in the reverse order of starting.
        TestApp.finish(controller);
        TestApp.finish(manager);
        TestApp.finish(main);
    }

    @Test
    public void showsAnErrorForAWrongTypeOrNoUri() {
        final Uri uri = Uri.parse("content://com.lorletia.lab.picopico.file_provider/recordings/a.wav");
        for (final Intent intent : new Intent[]{new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "audio/mpeg"),
                new Intent(Intent.ACTION_VIEW).setType("audio/wav")}) {
            final ActivityController<TinyPlayerActivity> player = Robolectric.buildActivity(TinyPlayerActivity.class, intent).setup();
            // "Invalid type" is expected for the audio/mpeg intent, which has a URI, and "No data"
            // for the intent that has only a type.
            assertEquals(intent.getData() != null ? "Invalid type" : "No data", after(0, player.get(), R.id.tiny_player_error_message));
            TestApp.finish(player);
        }
    }
}
