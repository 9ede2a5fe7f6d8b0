package com.lorletia.lab.picopico.activity.player;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorletia.lab.picopico.R;

import java.io.File;
import java.io.IOException;

public class TinyPlayerActivity extends AppCompatActivity {
    private PlaybackController playback;

    private CharSequence formatTime(int durationMs, int currentMs) {
        int durationSeconds = durationMs / 1000;
        int currentSeconds = currentMs / 1000;
        return String.format(getString(R.string.tiny_player_time_format),
                currentSeconds / 60, currentSeconds % 60,
                durationSeconds / 60, durationSeconds % 60);
    }

    private void showError(CharSequence message) {
        ((TextView) findViewById(R.id.tiny_player_error_message)).setText(message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_tiny_player_layout);
        final Intent intent = getIntent();
        Uri uri = null;
        if (intent != null) {
            if (!"audio/wav".equals(intent.getType())) {
                showError("Invalid type");
            } else {
                if (intent.getData() != null) {
                    uri = intent.getData();
                } else {
                    showError("No data");
                }
            }
        } else {
            showError("No intent");
        }
        String fileName;
        if (uri != null && uri.getPath() != null) {
            fileName = new File(uri.getPath()).getName();
        } else {
            fileName = getString(android.R.string.unknownName);
        }
        ((TextView) findViewById(R.id.tiny_player_file_name)).setText(fileName);
        String appName = getString(R.string.app_name);
        String appTitle = String.format(getString(R.string.tiny_player_name_format), appName);
        ((TextView) findViewById(R.id.tiny_player_name)).setText(appTitle);
        ImageButton playButton = findViewById(R.id.tiny_player_play_button);
        playButton.setSelected(false);
        playButton.setOnClickListener(button -> {
            if (playback != null) {
                if (!button.isSelected()) {
                    playback.pause();
                } else {
                    playback.play();
                }
                button.setSelected(!button.isSelected());
            }
        });
        TextView durationText = findViewById(R.id.tiny_player_duration_text);
        durationText.setText(formatTime(0, 0));
        if (uri == null) {
            return;
        }
        this.playback = new PlaybackController();
        try {
            playback.load(getApplicationContext(), uri);
            SeekBar bar = findViewById(R.id.tiny_player_seek_bar);
            bar.setMax(0);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
                    durationText.setText(formatTime(seekBar.getMax(), progress));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    if (playback != null) {
                        playback.pause();
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (playback != null) {
                        playback.seekTo(seekBar.getProgress());
                    } else {
                        seekBar.setProgress(0);
                    }
                }
            });
            playback.setListener(new PlaybackController.PlaybackListener() {
                @Override
                public void onProgress(int currentMs) {
                    bar.setProgress(currentMs);
                }

                @Override
                public void onError(int what, int extra) {
                    playback.stop();
                    showError("Error: w=" + what + "" + extra);
                }

                @Override
                public void onPrepared(int duration) {
                    bar.setProgress(0);
                    bar.setMax(Math.max(duration, 0));
                    durationText.setText(formatTime(bar.getMax(), 0));
                    if (duration > 0) {
                        playback.play();
                    }
                }

                @Override
                public void onCompletion() {
                    playback.pause();
                    bar.setProgress(bar.getMax());
                    playButton.setSelected(true);
                }

                @Override
                public void onSeekComplete(int currentMs) {
                    if (playButton.isSelected()) {
                        playback.pause();
                    } else {
                        playback.play();
                    }
                }
            });
        } catch(IllegalStateException exception) {
            showError("Illegal State error");
        } catch (IllegalArgumentException exception) {
            showError("Illegal Argument error");
        } catch (SecurityException exception) {
            showError("Security error");
        } catch (IOException exception) {
            showError("I/O error");
        }
    }

    @Override
    public void onDestroy() {
        if (this.playback != null) {
            this.playback.release();
            this.playback.setListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (this.playback != null) {
            this.playback.pause();
            // The button shows the paused state, so the first tap after returning plays.
            findViewById(R.id.tiny_player_play_button).setSelected(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
