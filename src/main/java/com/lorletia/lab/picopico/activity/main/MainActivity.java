/*
 * Runs the synthesizer's main screen. It connects the on-screen keyboard, the knobs, dialogs and
 * (on Android M and later) MIDI input to a native audio engine reached through static JNI methods.
 * onCreate builds the views from stored settings, then initAudioEngine pushes the same settings
 * into the engine, so knobs and sound start out matching. Note events reach the engine through
 * nativeQueue, while knob releases call it directly on the UI thread. The engine hands audio back
 * through onPushAudioBufferFromNative, which feeds the oscilloscope and the WAV recorder.
 * Recording runs toggle, permission, storage checks, confirm dialog, startRecording, then recorder
 * callbacks and a rename dialog.
 */
package com.lorletia.lab.picopico.activity.main;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import app.midi.MidiDeviceConnector;
import app.midi.MidiParser;
import app.util.ArrayUtils;
import app.util.AudioProperties;
import app.util.FileUtils;
import app.util.PermissionUtils;
import app.util.ResourceUtils;
import app.util.StorageUtils;
import app.util.ThreadPool;

import com.lorletia.lab.picopico.R;
import com.lorletia.lab.picopico.activity.editor.EditorActivity;
import com.lorletia.lab.picopico.activity.file_manager.FileManagerActivity;
import com.lorletia.lab.picopico.activity.setting.SettingsActivity;
import com.lorletia.lab.picopico.activity.setting.SettingsPreferences;
import com.lorletia.lab.picopico.component.dialog.ButtonDialog;
import com.lorletia.lab.picopico.component.dialog.FileRenameDialog;
import com.lorletia.lab.picopico.component.dialog.WaveformSelectDialog;
import com.lorletia.lab.picopico.component.knob.KnobView;
import com.lorletia.lab.picopico.component.util.BaseActivity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The implemented interfaces are callbacks from the keyboard, the scale strip, the knobs and three
 * dialog types, so every user action arrives at one of this class's overrides.
 */
public class MainActivity extends BaseActivity implements KeyboardView.NoteListener, ScaleView.OffsetListener, KnobView.KnobListener, WaveformSelectDialog.WaveformSelectCallback, FileRenameDialog.FileRenameCallback, ButtonDialog.ButtonDialogCallback {
    private KeyboardView keyboardView;
    private ScaleView scaleView;
    private OscilloscopeView oscilloscopeView;
    /**
     * Created lazily by createRecorder and reused across recordings. onResume drops it after a
     * requested stop, so every use goes through a null check such as isRecorderActive.
     */
    private WavRecorder recorder;
    /**
     * Exists only while a recording runs: startRecording creates it and stopRecording cancels,
     * detaches and clears it.
     */
    private SecondCountdown countdown;
    /**
     * Serves both as the start and stop control and as the countdown display, because onTick
     * writes the remaining time into its text.
     */
    protected CompoundButton recordToggle;
    private KnobView waveformKnob;
    private KnobView volumeKnob;
    private KnobView fcEnvelopeKnob;
    private KnobView fcEnvelopeLoopKnob;
    private KnobView attackKnob;
    private KnobView decayKnob;
    private KnobView sustainKnob;
    private KnobView releaseKnob;
    private KnobView sweepKnob;
    private KnobView sweepLoopKnob;
    private TextView waveformNameView;
    private ImageButton fileManagerButton;
    private ImageButton waveEditButton;
    private ImageButton settingsButton;
    private MidiDeviceConnector midiInput;
    private MidiParser midiParser;

    /**
     * Five-thread pool created first in onCreate. It carries note on and off, MIDI-driven
     * parameter changes and the per-buffer hand-off to oscilloscope and recorder, so callers never
     * wait on JNI. cleanup shuts it down.
     */
    private ThreadPool nativeQueue;
    /**
     * Created only in initMidi, so it stays null below Android M. It carries keyboard view updates
     * triggered by MIDI notes.
     */
    private ThreadPool uiQueue;

    /**
     * Reports whether a native player already exists. The engine outlives this object, so callers
     * check this before creating, playing or stopping it.
     */
    private native static boolean native_aliveAudioPlayer();
    /**
     * Receives this activity as the target for the buffer callback. The sample rate and buffer
     * size come from AudioProperties, the same values createRecorder and the storage check use.
     */
    private native static void native_createAudioPlayer(MainActivity callback, int sampleRate, int bufferSize, int sampleFormat, int channel);
    private native static void native_setCallback(MainActivity callback);
    private native static void native_createEngine(int androidVersion);

    private native static void native_destroyEngine();
    private native static void native_stopAudioPlayer();
    private native static void native_playAudioPlayer();
    private native static void native_pauseAudioPlayer();
    private native static boolean native_isPlayingAudioPlayer();

    private native static void native_noteOn(int note);
    private native static void native_noteOff(int note);
    private native static void native_noteOffAll();

    /**
     * Turns the native calls to onPushAudioBufferFromNative on or off. Both the oscilloscope and
     * the recorder depend on it, so code that turns it off first checks whether the other still
     * needs it.
     */
    private native static void native_requestPushAudioBuffer(boolean enabled);
    private native static boolean native_isRequestPushAudioBuffer();

    private native static void native_soundOff();

    private native static void native_setVolume(int volume);
    private native static void native_setWaveform(int type);
    private native static void native_setEnvelopeType(int type);
    private native static int native_getEnvelopeType();
    private native static void native_setFCEnvelopeCycle(int cycle);
    private native static void native_setFCEnvelopeLoop(boolean loop);
    private native static void native_setADSREnvelope(float attack, float decay, float sustain, float release);
    private native static void native_setADSREnvelopeAttack(float attack);
    private native static void native_setADSREnvelopeDecay(float decay);
    private native static void native_setADSREnvelopeSustain(float sustain);
    private native static void native_setADSREnvelopeRelease(float release);
    private native static void native_setSweepCycle(int cycle);
    private native static void native_setSweepLoop(boolean loop);

    /**
     * Loads every waveform memory slot at once at startup. native_setWaveformMemory below replaces
     * a single slot after an edit.
     */
    private native static void native_setWaveformMemories(int [][] data);
    private native static void native_setWaveformMemory(int position, int [] data);

    /**
     * Returning early when a player is alive lets onCreate and onResume both call this without
     * building a second engine. The engine is created before the player. Every parameter is then
     * read from the same settings keys that setupViews uses for the knobs, so the sound matches
     * the displayed values.
     */
    private void initAudioEngine() {
        if (native_aliveAudioPlayer()) return;
        final SettingsPreferences preferences = getAppSettings();
        native_createEngine(Build.VERSION.SDK_INT);
        native_createAudioPlayer(this,
                AudioProperties.getOptimalSampleRate(getApplicationContext()),
                AudioProperties.getOptimalBufferSize(getApplicationContext()),
                2, 1);
        // setup configs
        native_setCallback(this);
        native_setVolume(preferences.getInt(SettingsPreferences.Setting.VOLUME));
        native_setWaveform(preferences.getInt(SettingsPreferences.Setting.WAVEFORM));
        native_setEnvelopeType(preferences.getInt(SettingsPreferences.Setting.ENVELOPE_TYPE));
        native_setFCEnvelopeCycle(preferences.getInt(SettingsPreferences.Setting.ENVELOPE_CYCLE));
        native_setFCEnvelopeLoop(preferences.getBoolean(SettingsPreferences.Setting.ENVELOPE_LOOP));
        native_setADSREnvelope(
                preferences.getFloat(SettingsPreferences.Setting.ENVELOPE_ATTACK),
                preferences.getFloat(SettingsPreferences.Setting.ENVELOPE_DECAY),
                preferences.getFloat(SettingsPreferences.Setting.ENVELOPE_SUSTAIN),
                preferences.getFloat(SettingsPreferences.Setting.ENVELOPE_RELEASE));
        native_setSweepCycle(preferences.getInt(SettingsPreferences.Setting.SWEEP_CYCLE));
        native_setSweepLoop(preferences.getBoolean(SettingsPreferences.Setting.SWEEP_LOOP));
        // loadPresets returns a list of int arrays, and toArray(new int[0][]) turns it into the
        // two-dimensional array the JNI call expects, one row per memory slot.
        native_setWaveformMemories(preferences.loadPresets(getResources()).toArray(new int[0][]));
        // Oscilloscope type 0 leaves buffer pushes off. Any other type turns them on from the
        // start, so the oscilloscope gets samples without waiting for syncOscilloscope.
        native_requestPushAudioBuffer(0 != preferences.getInt(SettingsPreferences.Setting.OSCILLOSCOPE_TYPE));
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void releaseMidi() {
        if (midiInput != null) {
            midiInput.close();
            midiInput = null;
        }
        if (midiParser != null) {
            midiParser.setListener(null);
            midiParser = null;
        }
        if (uiQueue != null) {
            uiQueue.shutdownPool();
        }
    }

    /**
     * Called from onDestroy. MIDI is released first so no new events get queued. The oscilloscope
     * and any running recording are stopped next, then the recording UI and listeners are reset
     * and nativeQueue is shut down. The native engine is destroyed only when the activity is
     * finishing, so a recreation keeps the engine alive, and the next initAudioEngine returns
     * early.
     */
    private void cleanup() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (midiInput != null) {
                releaseMidi();
            }
        }
        if (null != oscilloscopeView) {
            if (oscilloscopeView.isRunning()) {
                oscilloscopeView.stopLoop();
            }
            oscilloscopeView.pauseRendering();
        }
        if (isRecorderActive()) {
            recorder.stopRecording();
            recorder.shutdownExecutor();
        }
        stopRecording();
        if (null != nativeQueue) nativeQueue.shutdownPool();
        // On a plain recreation the engine survives in a paused state, and the new instance's
        // onResume points the native callback at itself and resumes playback.
        if (isFinishing()) shutdownAudioEngine();
    }

    private boolean isRecorderActive() {
        return null != recorder && recorder.isRecording();
    }

    /**
     * Buffer pushes are turned off before the player stops, so no callback arrives mid-stop. The
     * engine is destroyed whether or not a player was alive.
     */
    private void shutdownAudioEngine() {
        if (native_aliveAudioPlayer()) {
            native_requestPushAudioBuffer(false);
            native_stopAudioPlayer();
        }
        native_destroyEngine();
    }

    /**
     * Puts the built-in waveform names first and the formatted preset-memory names after them. A
     * name's position is therefore the waveform number sent to native_setWaveform. The list is
     * rebuilt on every call, including on every waveform knob move.
     */
    private List<String> loadWaveformNames() {
        final Resources resources = getResources();
        List<String> waveformNames = ResourceUtils.getStringList(resources, R.array.waveform_name_array);
        final List<String> presets = ResourceUtils.formatStringArray(resources,
                R.array.waveform_memory_preset_data_array,
                R.string.fmt_wave_memory);
        waveformNames.addAll(presets);
        return waveformNames;
    }

    /**
     * Reads rows and octave width from the portrait or landscape settings for the current
     * orientation, and gives the keyboard and scale views identical values so the strip and the
     * keys line up.
     */
    private void setupViews() {
        final SettingsPreferences preferences = getAppSettings();
        final int keyboardTheme = preferences.getInt(SettingsPreferences.Setting.KEYBOARD_THEME);
        final float keyboardX = preferences.getFloat(SettingsPreferences.Setting.KEYBOARD_RELATIVE_X);
        final int keyboardRows;
        final int keyboardOctave;
        if (isPortrait()) {
            keyboardRows = preferences.getInt(SettingsPreferences.Setting.KEYBOARD_PORTRAIT_ROWS);
            keyboardOctave = preferences.getInt(SettingsPreferences.Setting.KEYBOARD_PORTRAIT_WIDTH);
        } else {
            keyboardRows = preferences.getInt(SettingsPreferences.Setting.KEYBOARD_LANDSCAPE_ROWS);
            keyboardOctave = preferences.getInt(SettingsPreferences.Setting.KEYBOARD_LANDSCAPE_WIDTH);
        }
        keyboardView = findViewById(R.id.keyboard_view);
        keyboardView.setRows(keyboardRows);
        // With one row the octave width is capped at 3. A stored width of 5 becomes 3, while two
        // rows keep 5.
        keyboardView.setOctave(keyboardRows == 1? Math.min(keyboardOctave, 3) : keyboardOctave);
        keyboardView.setTheme(keyboardTheme);
        keyboardView.setRelativeX(keyboardX);
        keyboardView.setCallback(this);

        // Its offset changes come back through onRelativeXChanged, which moves the keyboard to
        // match.
        scaleView = findViewById(R.id.scale_keyboard_view);
        scaleView.setRows(keyboardRows);
        scaleView.setOctave(keyboardRows == 1? Math.min(keyboardOctave, 3) : keyboardOctave);
        scaleView.setRelativeX(keyboardX);
        scaleView.setCallback(this);

        oscilloscopeView = findViewById(R.id.oscilloscope_view);
        oscilloscopeView.setRenderType(preferences.getInt(SettingsPreferences.Setting.OSCILLOSCOPE_TYPE));

        final ImageButton octaveDownButton = findViewById(R.id.button_octave_down);
        final ImageButton octaveUpButton = findViewById(R.id.button_octave_up);
        octaveDownButton.setOnClickListener(buttonClickListener);
        octaveUpButton.setOnClickListener(buttonClickListener);
        recordToggle = findViewById(R.id.toggle_button_rec);
        recordToggle.setOnCheckedChangeListener(recordCheckedListener);
        fileManagerButton = findViewById(R.id.button_file_manager);
        fileManagerButton.setOnClickListener(buttonClickListener);
        waveEditButton = findViewById(R.id.button_wave_edit);
        waveEditButton.setOnClickListener(buttonClickListener);
        settingsButton = findViewById(R.id.button_settings);
        settingsButton.setOnClickListener(buttonClickListener);
        final int selectedWaveform = preferences.getInt(SettingsPreferences.Setting.WAVEFORM);
        final List<String> waveformNames = loadWaveformNames();
        waveformNameView = findViewById(R.id.waveform_name);
        // The stored waveform index has to lie inside the name list; an index at or past its size
        // makes get throw IndexOutOfBoundsException.
        waveformNameView.setText(waveformNames.get(selectedWaveform));
        waveformNameView.setOnClickListener(buttonClickListener);

        waveformKnob = findViewById(R.id.knob_waveform);
        // One knob step per name, so with N names the knob runs from 0 to N−1.
        waveformKnob.setMaxValue(waveformNames.size() - 1);
        waveformKnob.setValue(preferences.getInt(SettingsPreferences.Setting.WAVEFORM));
        waveformKnob.setListener(this);

        volumeKnob = findViewById(R.id.knob_volume);
        volumeKnob.setValue(preferences.getInt(SettingsPreferences.Setting.VOLUME));
        volumeKnob.setListener(this);

        fcEnvelopeKnob = findViewById(R.id.knob_fc_envelope);
        fcEnvelopeKnob.setValue(preferences.getInt(SettingsPreferences.Setting.ENVELOPE_CYCLE));
        fcEnvelopeKnob.setListener(this);
        fcEnvelopeLoopKnob = findViewById(R.id.knob_fc_envelope_loop);
        // The loop setting is a boolean but the knob holds a number, so true is stored as 1 and
        // false as 0. saveSettings turns it back with isOn.
        fcEnvelopeLoopKnob.setValue(preferences.getBoolean(SettingsPreferences.Setting.ENVELOPE_LOOP)? 1 : 0);
        fcEnvelopeLoopKnob.setListener(this);
        // Runs after both values are set, so the loop knob's lock state matches the stored cycle
        // as soon as the screen shows.
        syncKnobPair(fcEnvelopeKnob, fcEnvelopeLoopKnob);

        attackKnob = findViewById(R.id.knob_adsr_envelope_attack);
        attackKnob.setValue(preferences.getFloat(SettingsPreferences.Setting.ENVELOPE_ATTACK));
        attackKnob.setListener(this);
        decayKnob = findViewById(R.id.knob_adsr_envelope_decay);
        decayKnob.setValue(preferences.getFloat(SettingsPreferences.Setting.ENVELOPE_DECAY));
        decayKnob.setListener(this);
        sustainKnob = findViewById(R.id.knob_adsr_envelope_sustain);
        sustainKnob.setValue(preferences.getFloat(SettingsPreferences.Setting.ENVELOPE_SUSTAIN));
        sustainKnob.setListener(this);
        releaseKnob = findViewById(R.id.knob_adsr_envelope_release);
        releaseKnob.setValue(preferences.getFloat(SettingsPreferences.Setting.ENVELOPE_RELEASE));
        releaseKnob.setListener(this);

        // Envelope type 0 shows the FC cycle and loop knobs; any other type shows the four ADSR
        // knobs.
        updateEnvelopeVisibility(preferences.getInt(SettingsPreferences.Setting.ENVELOPE_TYPE));

        // Fifteen labels with "OFF" at position 7 in the middle. onPitchBend produces values from
        // 0 to 14, so a centred bend of 7 lands on the OFF label.
        final String[] sweepCycleValues = new String[]{
                "-7", "-6", "-5", "-4", "-3", "-2", "-1", "OFF", "1", "2", "3", "4", "5", "6", "7"
        };
        sweepKnob = findViewById(R.id.knob_sweep);
        sweepKnob.setDisplayValues(sweepCycleValues);
        sweepKnob.setValue(preferences.getInt(SettingsPreferences.Setting.SWEEP_CYCLE));
        sweepKnob.setListener(this);
        sweepLoopKnob = findViewById(R.id.knob_sweep_loop);
        sweepLoopKnob.setValue(preferences.getBoolean(SettingsPreferences.Setting.SWEEP_LOOP)? 1 : 0);
        sweepLoopKnob.setListener(this);
        syncKnobPair(sweepKnob, sweepLoopKnob);
    }

    /**
     * setChecked also fires this listener, so setRecordingUi(false) comes back through the
     * unchecked branch, where it only stops a recorder that is running. Checking starts nothing
     * yet: sound is silenced, storage is checked, and only then does the confirm dialog appear.
     */
    private final CompoundButton.OnCheckedChangeListener recordCheckedListener = (button, isChecked) -> {
        if (button.isChecked()) {
            if (PermissionUtils.hasPermissions(getApplicationContext(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                // Silences held notes before the confirm dialog appears, so the recording does not
                // start in the middle of a sounding note.
                native_soundOff();
                final String externalStorage = StorageUtils.getStoragePath();
                if (checkRecordingPrerequisites(externalStorage)) {
                    showConfirmRecordingDialog();
                } else {
                    // A failed check has already shown its own dialog, so this only turns the
                    // toggle back off.
                    setRecordingUi(false);
                }
            } else {
                setRecordingUi(false);
                // Both branches use request code 16, which onRequestPermissionsResult maps back to
                // re-checking this toggle once the permission is granted.
                if (PermissionUtils.shouldShowRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    requestStoragePermission(16);
                } else {
                    PermissionUtils.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            16);
                }
            }
        } else {
            // Stopping here leads to the recorder's onRecorded callback, which resets the UI and
            // offers the rename dialog.
            if (isRecorderActive()) {
                recorder.stopRecording();
            }
        }
        unrepeatable(button);
    };

    /**
     * The octave buttons and unknown ids return early and skip unrepeatable, so repeated octave
     * presses pass straight through. The other buttons, which open screens or dialogs, all go
     * through it.
     */
    private final View.OnClickListener buttonClickListener = view -> {
        switch (view.getId()) {
            case R.id.button_octave_up:
                scaleView.scrollRight();
                return;
            case R.id.button_octave_down:
                scaleView.scrollLeft();
                return;
            case R.id.button_file_manager:
                openFileManager();
                break;
            case R.id.waveform_name:
                showSelectWaveformDialog();
                break;
            case R.id.button_wave_edit:
                showEditWaveformDialog();
                break;
            case R.id.button_settings:
                openSettings();
                break;
            default:
                return;
        }
        unrepeatable(view);
    };

    /**
     * Brings buffer pushes and the render loop into line with the current render type. A type with
     * nothing running turns pushes on and resumes rendering. No type with a running loop stops
     * both. Every other combination is already in line and is left alone.
     */
    private void syncOscilloscope() {
        if (null == oscilloscopeView) return;
        if (oscilloscopeView.hasRenderType()) {
            if (oscilloscopeView.isRunning()) {
                return;
            } else {
                native_requestPushAudioBuffer(true);
                oscilloscopeView.resumeRendering();
            }
        } else {
            if (oscilloscopeView.isRunning()) {
                native_requestPushAudioBuffer(false);
                oscilloscopeView.stopLoop();
            } else {
                return;
            }
        }
    }

    /**
     * Tears down everything around a recording except the recorder itself. It detaches the
     * recorder listener so no late callback fires, cancels the countdown and turns buffer pushes
     * off only when the oscilloscope does not need them. It runs from onRecorded, onError, onPause
     * and cleanup.
     */
    private void stopRecording() {
        if (null != recorder) recorder.setListener(null);
        if (null != countdown) {
            countdown.cancel();
            countdown.clearListener();
            countdown = null;
        }
        if (!oscilloscopeView.hasRenderType())
            native_requestPushAudioBuffer(false);
        setRecordingUi(false);
    }

    /**
     * Writes the knob values and the keyboard offset back to the keys that setupViews and
     * initAudioEngine read, then commits once. Envelope type, theme, rows and oscilloscope type
     * are not written here.
     */
    private void saveSettings() {
        final SettingsPreferences preferences = getAppSettings();
        preferences.setInt(SettingsPreferences.Setting.WAVEFORM, waveformKnob.getIntValue());
        preferences.setInt(SettingsPreferences.Setting.VOLUME, volumeKnob.getIntValue());
        preferences.setInt(SettingsPreferences.Setting.ENVELOPE_CYCLE, fcEnvelopeKnob.getIntValue());
        preferences.setBoolean(SettingsPreferences.Setting.ENVELOPE_LOOP, fcEnvelopeLoopKnob.isOn());
        preferences.setFloat(SettingsPreferences.Setting.ENVELOPE_ATTACK, attackKnob.getValue());
        preferences.setFloat(SettingsPreferences.Setting.ENVELOPE_DECAY, decayKnob.getValue());
        preferences.setFloat(SettingsPreferences.Setting.ENVELOPE_SUSTAIN, sustainKnob.getValue());
        preferences.setFloat(SettingsPreferences.Setting.ENVELOPE_RELEASE, releaseKnob.getValue());
        preferences.setInt(SettingsPreferences.Setting.SWEEP_CYCLE, sweepKnob.getIntValue());
        preferences.setBoolean(SettingsPreferences.Setting.SWEEP_LOOP, sweepLoopKnob.isOn());
        preferences.setFloat(SettingsPreferences.Setting.KEYBOARD_RELATIVE_X, scaleView.getRelativeX());
        preferences.commit();
    }

    private void showConfirmRecordingDialog() {
        // RECORDING_TIME holds minutes minus one, so every use adds 1: a stored 0 reads as "1
        // minute" here and gives 60 seconds in startRecording.
        final int maxMinutes = getAppSettings().getInt(SettingsPreferences.Setting.RECORDING_TIME);
        final String quantity = getResources().getQuantityString(R.plurals.quantity_minute, maxMinutes + 1, maxMinutes + 1);
        final String message = String.format(getString(R.string.msg_confirmation_recording), quantity);
        // Positive reaches onButtonClicked under this tag and starts recording. Negative or cancel
        // turn the toggle back off.
        final ButtonDialog dialog = ButtonDialog.newInstance();
        dialog.setTitleResId(R.string.confirmation_recording);
        dialog.setMessage(message);
        dialog.setPositiveToOk();
        dialog.setNegativeToCancel();
        dialog.setDismissible(true);
        dialog.show(getSupportFragmentManager(), "DIALOG_CONFIRMATION_RECORDING");
    }

    private void showEditWaveformDialog() {
        // Blocked while recording, in the same way as the settings and file manager screens.
        if (isRecorderActive()) return;
        final Resources resources = getResources();
        // Lists only the preset-memory slots, so a selected position is a slot index, which
        // onWaveformSelected passes to EditorActivity.
        final List<String> names = ResourceUtils.formatStringArray(resources, R.array.waveform_memory_preset_data_array, R.string.fmt_wave_memory);
        final List<int[]> waveforms = getAppSettings().loadPresets(resources);
        WaveformSelectDialog select = WaveformSelectDialog.newInstance();
        // Names can contain line breaks; they are flattened to spaces so each fits on one dialog
        // row.
        select.setNames(ArrayUtils.replaceAllIn(names, "\n", " "));
        select.setWaveforms(waveforms);
        select.setTitleResId(R.string.edit_waveform_memories);
        select.show(getSupportFragmentManager(), "DIALOG_EDIT_WAVEFORM_MEMORY");
    }

    /**
     * Names and waveform data are built in the same order, built-ins then presets, so a selected
     * position is also the engine's waveform number. The dialog opens on the knob's current value.
     */
    private void showSelectWaveformDialog() {
        final Resources resources = getResources();
        final List<String> names = loadWaveformNames();
        final List<int[]> waveforms = ResourceUtils.getIntArrays(resources, R.array.waveform_data_array);
        final List<int[]> presets = getAppSettings().loadPresets(resources);
        waveforms.addAll(presets);
        WaveformSelectDialog select = WaveformSelectDialog.newInstance();
        select.setNames(ArrayUtils.replaceAllIn(names, "\n", " "));
        select.setWaveforms(waveforms);
        select.setPosition(waveformKnob.getIntValue());
        select.setTitleResId(R.string.select_waveforms);
        select.show(getSupportFragmentManager(), "DIALOG_SELECT_WAVEFORM");
    }

    private void startRecording() throws IOException {
        // A missing storage path is raised as NullPointerException, which onButtonClicked turns
        // into the "storage not found" toast.
        final String externalStorage = StorageUtils.getStoragePath();
        if (externalStorage == null) {
            throw new NullPointerException();
        }
        final SettingsPreferences preferences = getAppSettings();
        final int maxMinutes = preferences.getInt(SettingsPreferences.Setting.RECORDING_TIME);
        // The setting stores minutes minus one, so a stored 2 gives (2 + 1) × 60 = 180 seconds.
        final int maxSeconds = (maxMinutes + 1) * 60;
        recorder = createRecorder(externalStorage, maxSeconds);
        // start recording
        if (!native_isRequestPushAudioBuffer()) native_requestPushAudioBuffer(true);
        // The UI and countdown are set up before recorder.start so the toggle is already checked
        // when audio starts arriving.
        setRecordingUi(true);
        countdown = createCountdown(maxSeconds);
        countdown.start();
        recorder.start();
    }

    /**
     * Request code 1 routes the result to applySettingsResult.
     */
    private void openSettings() {
        if (isRecorderActive()) return;
        final Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
        startActivityForResult(intent, 1);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void openFileManager() {
        // Without the storage permission, request code 17 is used, so onRequestPermissionsResult
        // opens the file manager once the permission is granted.
        if (isRecorderActive()) return;
        if (PermissionUtils.hasPermissions(getApplicationContext(),
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            final Intent intent = new Intent(getApplicationContext(), FileManagerActivity.class);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            if (PermissionUtils.shouldShowRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestStoragePermission(17);
            } else {
                PermissionUtils.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        17);
            }
        }
    }

    /**
     * Reuses the existing recorder when there is one and reapplies the time limit, storage figure,
     * output file and listener for this take. The file name pattern is a string resource with the
     * app name put in first, and SimpleDateFormat then fills in the current time.
     */
    private WavRecorder createRecorder(String externalStorage, int maxSeconds) throws IOException {
        if (null == recorder) {
            final Context context = getApplicationContext();
            recorder = new WavRecorder(AudioProperties.getOptimalSampleRate(context),
                    AudioProperties.getOptimalBufferSize(context));
        }
        recorder.setMaxSeconds(maxSeconds);
        // Receives the bytes currently free on the storage, read at the moment recording is set
        // up.
        recorder.setMinFreeSpace(StorageUtils.getAvailableBytes(externalStorage));
        final String appName = getString(R.string.app_name);
        final String fileNamePattern = String.format(getString(R.string.fmt_default_file_name), appName);
        final SimpleDateFormat dateFormat = new SimpleDateFormat(fileNamePattern, Locale.getDefault());
        final String fileName = dateFormat.format(new Date(System.currentTimeMillis()));
        recorder.open(externalStorage, getPackageName(), fileName);
        // Each outcome first runs stopRecording. Success goes straight to the rename dialog. The
        // three error statuses show a message whose OK button leads to the rename dialog while the
        // recorder is still set. Any other status only restores the orientation setting.
        recorder.setListener(new WavRecorder.RecordListener() {
            @Override
            public void onRecorded(WavRecorder.RecordStatus status, String fileName) {
                stopRecording();
                int message = 0;
                switch (status) {
                    case SUCCESSFUL:
                        showRenameDialog(fileName);
                        return;
                    case NOT_ENOUGH_SPACE:
                        message = R.string.msg_not_enough_space;
                        break;
                    case TIME_OVER:
                        message = R.string.msg_time_over;
                        break;
                    case IO_EXCEPTION:
                        message = R.string.msg_error_recording;
                        break;
                    default:
                        applyOrientationSetting();
                        return;
                }
                showStopRecordingMessage(message);
            }

            @Override
            public void onError(Exception error) {
                // A recorder error ends with an alert and no rename offer. The CONFIRMATION_DIALOG
                // tag has no case in onButtonClicked, so OK only closes it.
                applyOrientationSetting();
                stopRecording();
                final ButtonDialog dialog = ButtonDialog.newInstance();
                dialog.setTitleResId(R.string.alert);
                dialog.setMessageResId(R.string.msg_finishing_error_recording);
                dialog.setPositiveToOk();
                dialog.show(getSupportFragmentManager(), "CONFIRMATION_DIALOG");
            }
        });
        return recorder;
    }

    private SecondCountdown createCountdown(int maxSeconds) {
        // Runs one second longer than the recorder's limit: 180 seconds gives 181. Ending the
        // recording is left to the recorder's own TIME_OVER status.
        return new SecondCountdown(maxSeconds +1, new SecondCountdown.TimerListener() {
            @Override
            public void onTick(long secondsLeft) {
                // Splits the remaining seconds for display: 125 seconds gives 2 minutes and 5
                // seconds.
                final int min = (int)secondsLeft / 60;
                final int second = (int)secondsLeft % 60;
                final String message = String.format(getString(R.string.fmt_countdown_time), min, second);
                // The tick may come from a thread other than the UI thread, so the text change is
                // posted with runOnUiThread.
                runOnUiThread(() -> recordToggle.setText(message));
            }

            @Override
            public void onFinished() {
                if (null != countdown) {
                    // Finishing only detaches the listener. The countdown field stays set until
                    // stopRecording clears it.
                    countdown.clearListener();
                }
            }
        });
    }

    /**
     * Called at setup and whenever either knob of a pair is released, so the loop knob's lock
     * always follows its cycle knob's current state.
     */
    private void syncKnobPair(KnobView owner, KnobView lockedPair) {
        // The pair is unlocked only while the owner knob is on. In every other case it is locked.
        if (owner.isOn()) {
            if (lockedPair.isLocked()) {
                lockedPair.unlock();
            }
        } else {
            if (!lockedPair.isLocked()) {
                lockedPair.lock();
            }
        }
    }

    private void renameRecording(String formerFileName, String editedFileName) {
        // A missing or empty name keeps the recorder's default file name and only reports that.
        if (null == formerFileName || null == editedFileName || editedFileName.isEmpty()) {
            showToastResource(R.string.saved_default_file_name);
            return;
        }
        final String extension = FileUtils.getExtension(formerFileName);
        // The old file's extension is added to the trimmed, cleaned-up new name, so the user never
        // types it. If the result equals the old name, no rename is attempted.
        final String newFileName = FileUtils.sanitizeFileName(editedFileName.trim()) + extension;
        if (formerFileName.equals(newFileName)) {
            showToastResource(R.string.saved_file);
            return;
        }
        final String externalStorage = StorageUtils.getStoragePath();
        if (null == externalStorage) {
            showToastResource(R.string.not_found_storage);
            return;
        }
        // A rename that fails or throws leaves the default-named file in place and reports that
        // instead of success.
        try {
            showToastResource(FileUtils.renameFile(externalStorage, getPackageName(), formerFileName, newFileName)
                    ? R.string.saved_file : R.string.saved_default_file_name);
        } catch (IOException e) {
            showToastResource(R.string.saved_default_file_name);
        }
    }

    /**
     * Does nothing when storage or the file name is missing, and otherwise reports whether the
     * delete succeeded.
     */
    public void deleteRecording(String fileName) {
        final String externalStorage = StorageUtils.getStoragePath();
        if (null == externalStorage || null == fileName) return;
        final boolean deleted = FileUtils.deleteFileAt(externalStorage, getPackageName(), fileName);
        showToastResource(deleted ? R.string.deleted_recording_file :
                R.string.failed_delete_recording_file);
    }

    /**
     * Static wrappers give lambdas and method references on nativeQueue one plain method to call
     * for each JNI setter.
     */
    private static void setNativeAttack(final float value) { native_setADSREnvelopeAttack(value); }
    private static void setNativeDecay(final float value) { native_setADSREnvelopeDecay(value); }
    private static void setNativeSustain(final float value) { native_setADSREnvelopeSustain(value); }
    private static void setNativeRelease(final float value) { native_setADSREnvelopeRelease(value); }

    private static void setNativeWaveform(final int value) { native_setWaveform(value); }
    private static void setNativeFcCycle(final int value) { native_setFCEnvelopeCycle(value); }
    private static void setNativeSweepCycle(final int value) { native_setSweepCycle(value); }

    private static void allNotesOff() { native_noteOffAll(); }
    private static void silenceAll() { native_soundOff(); }

    private void setRecordingUi(boolean record) {
        // The text is reset only when turning off, because during a recording the countdown owns
        // the toggle's text.
        if (!record) recordToggle.setText(R.string.toggle_off);
        // setChecked fires recordCheckedListener, so calling this with false while recording stops
        // the recorder.
        recordToggle.setChecked(record);
        waveformNameView.setSelected(record);
        fileManagerButton.setEnabled(!record);
        waveEditButton.setEnabled(!record);
        settingsButton.setEnabled(!record);
    }

    /**
     * Checks in order: storage present, writable, app directory created, enough free space. The
     * first failure picks the message for the cancel dialog, and success returns true without
     * showing anything.
     */
    private boolean checkRecordingPrerequisites(String externalStorage) {
        int interruptionMessage;
        if (null == externalStorage) {
            interruptionMessage = R.string.not_found_storage;
        } else if (!FileUtils.isWritable(externalStorage)) {
            interruptionMessage = R.string.not_writable_storage;
        } else if (!FileUtils.ensureDirectory(externalStorage, getPackageName())) {
            interruptionMessage = R.string.failed_create_directory;
        } else {
            final Context context = getApplicationContext();
            final int allowMinutes = getAppSettings().getInt(SettingsPreferences.Setting.RECORDING_TIME);
            final int sampleRate = AudioProperties.getOptimalSampleRate(context);
            final long availableBytes = StorageUtils.getAvailableBytes(externalStorage);
            // One minute more than stored, at sampleRate samples per second and 2 bytes each, plus
            // 65535. At 48000 Hz with a stored 0 this is 60 × 48000 × 2 + 65535 = 5,825,535 bytes.
            final long requiredBytes = (allowMinutes + 1) * 60 * sampleRate * 2 + 65535;
            if (availableBytes >= requiredBytes) return true;
            interruptionMessage = R.string.msg_not_enough_space;
        }
        showCancelRecordingDialog(getString(interruptionMessage));
        return false;
    }

    /**
     * The file name rides in the dialog's extras and comes back in onButtonClicked: Save renames
     * the file, Delete removes it.
     */
    private void showRenameDialog(String fileName) {
        final Bundle extras = new Bundle();
        extras.putString("DEFAULT_FILE_NAME", fileName);
        final FileRenameDialog renameDialog = FileRenameDialog.newInstance();
        renameDialog.setTitleResId(R.string.new_wav_file);
        renameDialog.setExtras(extras);
        renameDialog.setPositiveResId(R.string.save);
        renameDialog.setNegativeResId(R.string.delete_file);
        renameDialog.show(getSupportFragmentManager(), "FILE_RENAME_DIALOG");
    }

    private void showStopRecordingMessage(int messageId) {
        final ButtonDialog dialog = ButtonDialog.newInstance();
        // Not dismissible, so the user must press OK, and that leads on to the rename dialog.
        dialog.setDismissible(false);
        dialog.setTitleResId(R.string.stop_recording);
        dialog.setMessageResId(messageId);
        dialog.setPositiveToOk();
        dialog.show(getSupportFragmentManager(), "DIALOG_STOP_RECORDING_STATUS_MESSAGE");
    }

    /**
     * The request code travels in the extras so the positive button can repeat the request with
     * the same code, 16 for recording or 17 for the file manager.
     */
    private void requestStoragePermission(int requestCode) {
        final Bundle extras = new Bundle();
        extras.putInt("REQUEST_CODE_KEY", requestCode);
        final ButtonDialog dialog = ButtonDialog.newInstance();
        dialog.setTitleResId(R.string.not_access_storage);
        dialog.setMessageResId(R.string.msg_permission_rationale);
        dialog.setPositiveResId(R.string.next);
        dialog.setNegativeResId(R.string.no_thanks);
        dialog.setExtras(extras);
        dialog.setDismissible(true);
        dialog.show(getSupportFragmentManager(), "DIALOG_PERMISSION_RATIONALE");
    }

    /**
     * Reads one array per preset slot from extras keyed WAVEFORM_DATA_0_KEY, WAVEFORM_DATA_1_KEY
     * and so on, with the slot count taken from the saved presets. Missing slots come back null
     * and are skipped. Only slots whose content differs are saved and sent to the engine.
     */
    private void applyWaveformMemoryEdits(Intent data) {
        final SettingsPreferences preferences = getAppSettings();
        final Resources resources = getResources();
        final List<int[]> presets = preferences.loadPresets(resources);
        final int memorySize = presets.size();
        final List<int[]> editedWaveforms = new ArrayList<>();
        for (int i = 0;i < memorySize; ++i) {
            editedWaveforms.add(data.getIntArrayExtra(String.format("WAVEFORM_DATA_%s_KEY", i)));
        }
        for (int i = 0;i < memorySize;++i) {
            if (null != editedWaveforms.get(i)) {
                if (!Arrays.equals(editedWaveforms.get(i), presets.get(i))) {
                    preferences.savePresetWave(i, editedWaveforms.get(i));
                    native_setWaveformMemory(i, editedWaveforms.get(i));
                }
            }
        }
    }

    private void updateEnvelopeVisibility(int value) {
        // Type 0 is the FC envelope and every other value shows the ADSR knobs, matching the check
        // in setupViews.
        final boolean isFcEnvelope = value == 0;
        fcEnvelopeKnob.setVisibility(isFcEnvelope? View.VISIBLE : View.GONE);
        fcEnvelopeLoopKnob.setVisibility(isFcEnvelope? View.VISIBLE : View.GONE);
        attackKnob.setVisibility(isFcEnvelope? View.GONE : View.VISIBLE);
        decayKnob.setVisibility(isFcEnvelope? View.GONE : View.VISIBLE);
        sustainKnob.setVisibility(isFcEnvelope? View.GONE : View.VISIBLE);
        releaseKnob.setVisibility(isFcEnvelope? View.GONE : View.VISIBLE);
    }

    /**
     * Applies only what the settings screen changed. The current envelope type is read back from
     * knob visibility, 0 if the FC knob shows and 1 otherwise, and compared with the returned
     * type. Missing extras fall back to 0, or 1 for portrait rows.
     */
    private void applySettingsResult(Intent data) {
        applyOrientationSetting();
        applyDisplaySettings();
        final boolean isFcEnvelope = fcEnvelopeKnob.getVisibility() == View.VISIBLE;
        final int newEnvelopeType = data.getIntExtra(SettingsPreferences.Setting.ENVELOPE_TYPE.toString(), 0);
        if ((isFcEnvelope ? 0 : 1) != newEnvelopeType) {
            native_setEnvelopeType(newEnvelopeType);
            updateEnvelopeVisibility(newEnvelopeType);
        }
        final int theme = data.getIntExtra(SettingsPreferences.Setting.KEYBOARD_THEME.toString(), 0);
        if (keyboardView.getTheme() != theme)
            keyboardView.setTheme(theme);
        // The landscape values are read first and replaced by the portrait ones in portrait
        // orientation, then the one-row cap of 3 octaves is applied, as in setupViews.
        int rows = data.getIntExtra(SettingsPreferences.Setting.KEYBOARD_LANDSCAPE_ROWS.toString(), 0);
        int octave = data.getIntExtra(SettingsPreferences.Setting.KEYBOARD_LANDSCAPE_WIDTH.toString(), 0);
        int portraitRows = data.getIntExtra(SettingsPreferences.Setting.KEYBOARD_PORTRAIT_ROWS.toString(), 1);
        int portraitOctave = data.getIntExtra(SettingsPreferences.Setting.KEYBOARD_PORTRAIT_WIDTH.toString(), 0);
        if (isPortrait()) {
            rows = portraitRows;
            octave = portraitOctave;
        }
        if (rows == 1) {
            octave = Math.min(octave, 3);
        }
        // scaleView's values are the reference, and both views are updated together so they stay
        // aligned.
        if (scaleView.getRows() != rows) {
            scaleView.setRows(rows);
            keyboardView.setRows(rows);
        }
        if (scaleView.getOctave() != octave) {
            scaleView.setOctave(octave);
            keyboardView.setOctave(octave);
        }
        // Only the render type changes here. The loop and buffer pushes are brought into line by
        // syncOscilloscope in the onResume that follows the result.
        final int oscilloscopeType = data.getIntExtra(SettingsPreferences.Setting.OSCILLOSCOPE_TYPE.toString(), 0);
        if (oscilloscopeView.getRenderType() != oscilloscopeType)
            oscilloscopeView.setRenderType(oscilloscopeType);
    }

    private void showCancelRecordingDialog(String message) {
        final ButtonDialog dialog = ButtonDialog.newInstance();
        dialog.setTitleResId(R.string.cancel_recording);
        dialog.setMessage(message);
        dialog.setPositiveToOk();
        dialog.show(getSupportFragmentManager(), "CONFIRMATION_DIALOG");
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void initMidi() {
        // Ten threads for keyboard view updates from MIDI; releaseMidi shuts them down.
        uiQueue = new ThreadPool(10, Thread.MAX_PRIORITY);
        midiParser = new MidiParser();
        // Each handled MIDI message changes the engine through nativeQueue and updates the
        // matching view, so the screen shows values set from an external controller. Control
        // change, poly aftertouch and channel pressure are ignored.
        midiParser.setListener(new MidiParser.MidiEventListener() {
            // callback - noteOn
            @Override
            public void onNoteOn(int channel, int note, int velocity) {
                // Only notes 24 through 119 are played; note 24 passes and note 120 is dropped. A
                // note-on with velocity 0 counts as a release.
                if (note < 24 || 120 <= note) return;
                if (0 < velocity) {
                    onNotePressed(note);
                    uiQueue.execute(() -> keyboardView.pressNote(note));
                } else {
                    onNoteReleased(note);
                    uiQueue.execute(() -> keyboardView.releaseNote(note));
                }
            }
            // callback - noteOff
            @Override
            public void onNoteOff(int channel, int note, int velocity) {
                if (note < 24 || 120 <= note) return;
                onNoteReleased(note);
                uiQueue.execute(() -> keyboardView.releaseNote(note));
            }
            // callback - control
            @Override
            public void onControlChange(int channel, int control, int value) {
            }
            // callback - setProgram(waveform)
            @Override
            public void onProgramChange(int channel, int value) {
                // Program numbers wrap around the waveform list: with 20 names, program 23 selects
                // waveform 3.
                final int waveform = value % loadWaveformNames().size();
                nativeQueue.execute(() -> setNativeWaveform(waveform));
                runOnUiThread(() -> {
                    waveformKnob.setValue(waveform);
                    waveformNameView.setText(loadWaveformNames().get(waveform));
                });
            }
            // callback - stopAllNotes PANIC!
            @Override
            public void onAllNotesOff(int channel) {
                nativeQueue.execute(MainActivity::allNotesOff);
                uiQueue.execute(() -> keyboardView.resetKeys());
            }
            // callback - stopAllSounds
            @Override
            public void onAllSoundOff(int channel) {
                nativeQueue.execute(MainActivity::silenceAll);
                uiQueue.execute(() -> keyboardView.resetKeys());
            }
            // callback - setAttackTime(attack)
            @Override
            public void onAttackTime(int channel, int time) {
                // Attack, decay and sustain apply only in ADSR mode (type 1). In FC mode these
                // messages are dropped.
                final boolean isAdsrEnvelope = 1 == native_getEnvelopeType();
                if (!isAdsrEnvelope) return;
                final float attack = normalize(time);
                nativeQueue.execute(() -> setNativeAttack(attack));
                runOnUiThread(() -> attackKnob.setValue(attack));
            }
            // callback - setDecayTime(decay)
            @Override
            public void onDecayTime(int channel, int time) {
                final boolean isAdsrEnvelope = 1 == native_getEnvelopeType();
                if (!isAdsrEnvelope) return;
                final float decay = normalize(time);
                nativeQueue.execute(() -> setNativeDecay(decay));
                runOnUiThread(() -> decayKnob.setValue(decay));
            }
            // callback - setReleaseTime(FC cycle)
            @Override
            public void onReleaseTime(int channel, int time) {
                final boolean isAdsrEnvelope = 1 == native_getEnvelopeType();
                if (isAdsrEnvelope) {// audio envelope release
                    final float release = normalize(time);
                    nativeQueue.execute(() -> setNativeRelease(release));
                    runOnUiThread(() -> releaseKnob.setValue(release));
                } else {// fc envelope cycle
                    final int fcCycle = toFifteenSteps(time);
                    nativeQueue.execute(() -> setNativeFcCycle(fcCycle));
                    runOnUiThread(() -> fcEnvelopeKnob.setValue(fcCycle));
                }
            }

            // Maps 0..127 to 0..15: 127 gives 15 and 64 gives (int)(0.504 × 15) = 7.
            private int toFifteenSteps(int value) {
                return (int) (normalize(value) * 15);
            }

            private float normalize(int value) {
                // Masks to 7 bits, then scales to 0..1: 64 gives about 0.504, and 200 is first
                // masked to 72.
                return (value & 0x7f)/127.f;
            }
            // callback - setKeyPolyAftertouch
            @Override
            public void onPolyAftertouch(int channel, int key, int value) {
            }
            // callback - setSustainLevel(sustain)
            @Override
            public void onSustainPedal(int channel, int value) {
                final boolean isAdsrEnvelope = 1 == native_getEnvelopeType();
                if (!isAdsrEnvelope) return;
                final float sustain = normalize(value);
                nativeQueue.execute(() -> setNativeSustain(sustain));
                runOnUiThread(() -> sustainKnob.setValue(sustain));
            }
            // callback - setChannelPressure
            @Override
            public void onChannelPressure(int channel, int value) {
            }
            // callback - setVolume
            @Override
            public void onVolume(int channel, int value) {
                // Volume uses the same 0..15 scale as the volume knob.
                final int volume = toFifteenSteps(value);
                nativeQueue.execute(() -> native_setVolume(volume));
                runOnUiThread(() -> volumeKnob.setValue(volume));
            }
            // callback - setPitchBend
            @Override
            public void onPitchBend(int channel, int value) {
                // The 14-bit bend value becomes 0..14 for the sweep knob: 0x3fff gives 14, and the
                // centre 0x2000 gives (int)(0.50003 × 14) = 7.
                final float ratio = value / (float)0x3fff;
                int cycle = ratio >= 1.0f? 14 : (int)(ratio * 14);
                nativeQueue.execute(() -> setNativeSweepCycle(cycle));
                runOnUiThread(() -> sweepKnob.setValue(cycle));
            }
        });
        midiInput = new MidiDeviceConnector(this);
        midiInput.setListener((data, offset, count, timestamp) -> {
            // releaseMidi clears the parser, so data arriving after release is dropped instead
            // of parsed.
            if (null != midiParser) midiParser.parse(data, offset, count, timestamp);
        });
        // A NullPointerException during connect releases everything set up above, which leaves the
        // screen without MIDI.
        try {
            midiInput.connect();
        } catch (NullPointerException e) {
            releaseMidi();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // nativeQueue must exist before setupViews hands out callbacks that post to it. The engine
        // is started after the views, and MIDI comes last.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_layout);
        nativeQueue = new ThreadPool(5, Thread.MAX_PRIORITY);
        setupViews();
        initAudioEngine();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            initMidi();
        }
    }

    @Override
    public void onDestroy() {
        cleanup();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back during a recording stops the recording and keeps the screen open.
        if (keyCode == KeyEvent.KEYCODE_BACK && isRecorderActive()) {
            recorder.stopRecording();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The recorder is only asked to stop, and stopRecording detaches its listener, so no rename
     * dialog appears while paused. Keyboard callbacks are detached so no notes sound. Pushes stop,
     * sound is cut and the player pauses. The knob state is then saved.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (isRecorderActive()) recorder.requestStop();
        stopRecording();
        if (null != keyboardView) keyboardView.setCallback(null);
        if (null != scaleView) scaleView.setCallback(null);
        if (oscilloscopeView.isRunning()) {
            oscilloscopeView.stopLoop();
        }
        if (native_aliveAudioPlayer()) {
            native_requestPushAudioBuffer(false);
            native_soundOff();
            native_pauseAudioPlayer();
        }
        saveSettings();
    }

    /**
     * Called by the native engine once native_setCallback has named this object. The same array
     * goes to both the oscilloscope and the recorder through nativeQueue, and each runs only if
     * active when the buffer arrives.
     */
    public void onPushAudioBufferFromNative(short[] audioData) {
        if (oscilloscopeView.isRunning()) {
            nativeQueue.execute(() -> oscilloscopeView.setSamples(audioData));
        }
        if (isRecorderActive()) {
            nativeQueue.execute(() -> recorder.enqueue(audioData));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial does nothing further; the toggle or button already shows the off state.
        if (!PermissionUtils.allGranted(grantResults)) return;
        switch (requestCode) {
            case 16:
                // Checking the toggle again goes back through recordCheckedListener, which now
                // passes the permission check.
                if (!recordToggle.isChecked()) recordToggle.setChecked(true);
                break;
            case 17:
                // Repeats openFileManager's recording guard, since a recording may have started
                // while the permission dialog was open.
                if (isRecorderActive()) return;
                final Intent intent = new Intent(getApplicationContext(), FileManagerActivity.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A player that survived a pause is pointed back at this instance and restarted. Without a
        // player the whole engine is built again.
        if (native_aliveAudioPlayer()) {
            if (!native_isPlayingAudioPlayer()) {
                native_setCallback(this);
                native_playAudioPlayer();
            }
        } else {
            initAudioEngine();
        }
        if (null != keyboardView) {
            keyboardView.setCallback(this);
            // The scale view's offset is clamped first and that same value goes to the keyboard,
            // so both start aligned.
            keyboardView.setRelativeX(scaleView.clampRelativeX());
        }
        if (null != scaleView) {
            scaleView.setCallback(this);
            scaleView.clampRelativeX();
        }
        syncOscilloscope();
        // A recording stopped by onPause is finished here: its file name is shown and the recorder
        // is dropped, so the next recording creates a new one.
        if (null != recorder && recorder.isStopRequested()) {
            showToast(recorder.getFileName());
            recorder = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onRelativeXChanged(float relativeX) {
        keyboardView.updateVisibility(relativeX);
    }

    @Override
    public void onAllNotesReleased() {
        nativeQueue.execute(MainActivity::native_noteOffAll);
    }

    @Override
    public void onNotePressed(int id) {
        nativeQueue.execute(() -> native_noteOn(id));
    }

    @Override
    public void onNoteReleased(int id) {
        nativeQueue.execute(() -> native_noteOff(id));
    }

    @Override
    public void onPressed(KnobView view, float value) { }

    /**
     * Engine parameters change only when a knob is released, and directly on the UI thread. During
     * a drag, onChanged only updates the waveform name. Cycle and loop knobs resync their pair
     * before the engine call.
     */
    @Override
    public void onReleased(KnobView view, float value) {
        switch (view.getId()) {
            case R.id.knob_waveform:
                waveformNameView.setText(loadWaveformNames().get((int)value));
                native_setWaveform((int)value);
                break;
            case R.id.knob_volume:
                native_setVolume((int)value);
                break;
            case R.id.knob_fc_envelope:
                syncKnobPair(view, fcEnvelopeLoopKnob);
                native_setFCEnvelopeCycle((int)value);
                break;
            case R.id.knob_fc_envelope_loop:
                syncKnobPair(fcEnvelopeKnob, view);
                native_setFCEnvelopeLoop(0 != (int)value);
                break;
            case R.id.knob_adsr_envelope_attack:
                native_setADSREnvelopeAttack(value);
                break;
            case R.id.knob_adsr_envelope_decay:
                native_setADSREnvelopeDecay(value);
                break;
            case R.id.knob_adsr_envelope_sustain:
                native_setADSREnvelopeSustain(value);
                break;
            case R.id.knob_adsr_envelope_release:
                native_setADSREnvelopeRelease(value);
                break;
            case R.id.knob_sweep:
                syncKnobPair(view, sweepLoopKnob);
                native_setSweepCycle((int)value);
                break;
            case R.id.knob_sweep_loop:
                syncKnobPair(sweepKnob, view);
                // A float comparison, so any non-zero knob value turns sweep looping on.
                native_setSweepLoop(0 != value);
                break;
            default:
                break;
        }
    }

    @Override
    public void onChanged(KnobView view, float newValue) {
        if (view.getId() == R.id.knob_waveform) {// waveform knob moved
            waveformNameView.setText(loadWaveformNames().get((int)newValue));
        }
    }

    @Override
    public void onCancelled(String tag) {
        if (null == tag) return;
        switch (tag) {
            // Cancelling the recording confirmation turns the toggle back off.
            case "DIALOG_CONFIRMATION_RECORDING":
                setRecordingUi(false);
                break;
            // Cancelling the rename keeps the default file name, and the toast says so.
            case "FILE_RENAME_DIALOG":
                showToastResource(R.string.saved_default_file_name);
                break;
        }
    }

    @Override
    public void onDismissed(String requestTag) {
        if ("FILE_RENAME_DIALOG".equals(requestTag)) {
            // The rename dialog is the last step of a recording, so closing it restores the
            // orientation setting.
            applyOrientationSetting();
        }
    }

    @Override
    public void onButtonClicked(String requestTag, int which, Bundle extras) {
        if (null == requestTag) return;
        switch (requestTag) {
            // The default name comes back in extras. Save passes the edited name to
            // renameRecording, and Delete removes the file. Missing extras become nulls, which
            // both methods handle.
            case "FILE_RENAME_DIALOG":
                final String defaultFileName;
                if (null != extras) {
                    defaultFileName = extras.getString("DEFAULT_FILE_NAME");
                } else {
                    defaultFileName = null;
                }
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    final String editedFileName;
                    if (null != extras) {
                        editedFileName = extras.getString("EDIT_FILE_NAME");
                    } else {
                        editedFileName = null;
                    }
                    renameRecording(defaultFileName, editedFileName);
                } else if (DialogInterface.BUTTON_NEGATIVE == which) {
                    deleteRecording(defaultFileName);
                }
                break;
            case "DIALOG_CONFIRMATION_RECORDING":
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    try {
                        // The recorder is started before applyDeviceRotation runs. A bad argument
                        // or an I/O failure reports its message, and a missing storage path
                        // reports storage not found. In every failure the toggle goes back off.
                        startRecording();
                        applyDeviceRotation();
                    } catch (IllegalArgumentException | IOException e) {
                        setRecordingUi(false);
                        showToast(getString(R.string.failed_start_recording) + ": " + e.getMessage());
                    } catch (NullPointerException e) {
                        setRecordingUi(false);
                        showToastResource(R.string.not_found_storage);
                    }
                } else {
                    // Cancel
                    setRecordingUi(false);
                }
                break;
            case "DIALOG_PERMISSION_RATIONALE":
                if (DialogInterface.BUTTON_POSITIVE == which && null != extras) {
                    final int requestCode = extras.getInt("REQUEST_CODE_KEY");
                    PermissionUtils.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestCode);
                }
                break;
            case "DIALOG_STOP_RECORDING_STATUS_MESSAGE":
                // After the stop message, a recorder that is still set gets the rename dialog for
                // its file. Otherwise only the orientation setting is restored.
                if (null != recorder) {
                    showRenameDialog(recorder.getFileName());
                } else {
                    applyOrientationSetting();
                }
                break;
        }
    }

    @Override
    public void onWaveformSelected(String requestTag, int selectedPosition, Bundle extras) {
        if (null == requestTag) return;
        switch (requestTag) {
            case "DIALOG_SELECT_WAVEFORM":
                // Choosing the waveform already selected changes nothing. Otherwise the engine,
                // name and knob are updated together.
                final int currentPosition = waveformKnob.getIntValue();
                if (currentPosition != selectedPosition) {
                    native_setWaveform(selectedPosition);
                    waveformNameView.setText(loadWaveformNames().get(selectedPosition));
                    waveformKnob.setValue(selectedPosition);
                }
                break;
            case "DIALOG_EDIT_WAVEFORM_MEMORY":
                // The chosen preset slot goes to the editor, and request code 2 routes the result
                // to applyWaveformMemoryEdits.
                final Intent intent = new Intent(getApplicationContext(), EditorActivity.class);
                intent.putExtra("EDIT_WAVEFORM_INDEX", selectedPosition);
                startActivityForResult(intent, 2);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are applied only when the screen returns OK with data, for codes 1 (settings)
        // and 2 (waveform editor).
        if (data != null && Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case 1:
                    applySettingsResult(data);
                    break;
                case 2:
                    applyWaveformMemoryEdits(data);
                    break;
            }
        }
    }
}
