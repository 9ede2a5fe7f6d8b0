/*
 * Lets the user edit one of several 32-step waveform memories, then returns every memory to the
 * caller. The memory picked by the knob or the selection dialog is copied into the working array
 * `waveData`, which `EditorView` edits in place by touch. Apply writes the working copy back into
 * its memory. OK applies and returns every memory as intent extras, while Cancel returns nothing.
 * Trial listening streams the working copy through a lazily created `AudioTrack` on a one-thread
 * pool, and `onDestroy` releases both.
 */
package com.lorletia.lab.picopico.activity.editor;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.util.ArrayUtils;
import app.util.AudioProperties;
import app.util.ResourceUtils;
import app.util.ThreadPool;

import com.lorletia.lab.picopico.R;
import com.lorletia.lab.picopico.component.dialog.WaveformSelectDialog;
import com.lorletia.lab.picopico.component.knob.KnobView;
import com.lorletia.lab.picopico.component.util.BaseActivity;

import java.util.Arrays;
import java.util.List;

public class EditorActivity extends BaseActivity implements EditorView.WaveDataListener, 
	KnobView.KnobListener, WaveformSelectDialog.WaveformSelectCallback {
    
	private static final String EDITOR_SAVE_DATA_KEY = "EDITOR_SAVE_DATA_KEY";

	private Button applyButton;
	private TextView nameView;
	private KnobView waveKnob;
	private EditorView editorView;

	/**
	 * Stored memories, one int array per slot; these are what Apply writes to and what the result
	 * intent carries.
	 */
	private List<int[]> waveforms;
	private int waveIndex;
	/**
	 * Working copy of the selected memory, holding values 0 to 15; the same array object is handed
	 * to `EditorView`, so touch edits land here directly.
	 */
	private int[] waveData;
	
	private AudioTrack audioTrack;
	private ThreadPool trialPool;

	/**
	 * Puts one extra per memory, keyed by its index (memory 0 goes under "WAVEFORM_DATA_0_KEY");
	 * unapplied edits in `waveData` are not included. `onSaveInstanceState` reuses these extras.
	 */
	private Intent buildResultIntent() {
		Intent intent = new Intent();
		for (int i = 0; i < waveforms.size(); i++) {
			intent.putExtra(String.format("WAVEFORM_DATA_%s_KEY",i), waveforms.get(i));			
		}
		return intent;
	}

	private List<String> loadWaveformNames() {
		return ResourceUtils.formatStringArray(getResources(), R.array.waveform_memory_preset_data_array, R.string.fmt_wave_memory);
	}	

	/**
	 * OK applies the working copy before building the result; Cancel sets no data.
	 */
	private View.OnClickListener clickListener =  view -> {
		switch (view.getId()) {
			case R.id.editor_waveform_name:
				showMemoryDialog();
				unrepeatable(view);
				break;
			case R.id.editor_trial_listening_button:
				startTrialListening();
				unrepeatable(view);
				break;
			case R.id.editor_apply_button:
				saveWaveform(waveIndex);
				break;
			case R.id.editor_ok_button:
				saveWaveform(waveIndex);
				setResult(RESULT_OK, buildResultIntent());
				finish();
				break;
			case R.id.editor_cancel_button:
				setResult(RESULT_CANCELED);
				finish();
				break;
			case R.id.editor_more_button:
				showMoreMenu(view);
				break;
			case R.id.button_randomly_button:
				randomizeWave();
				break;
		}
	};
	
	private void showMemoryDialog() {
		WaveformSelectDialog dialog = WaveformSelectDialog.newInstance();
		// Line breaks in the display names are flattened to spaces for the dialog list.
		dialog.setNames(ArrayUtils.replaceAllIn(loadWaveformNames(), "\n", " "));
		dialog.setWaveforms(waveforms);
		dialog.setPosition(waveIndex);
		dialog.setTitle(getString(R.string.edit_waveform_memories));
		dialog.show(getSupportFragmentManager(), "DIALOG_EDIT_WAVEFORM_MEMORY");
	}

	/**
	 * Apply is enabled only while the working copy differs from its stored memory.
	 */
	private void updateApplyButton() {
		boolean dirty = !Arrays.equals(waveforms.get(waveIndex), waveData);		
		if (applyButton.isEnabled() != dirty) {
			applyButton.setEnabled(dirty);
		}		
	}

	/**
	 * The track is created and started on the first listen and then reused, and the single-thread
	 * pool makes repeated presses play one after another.
	 */
	private void startTrialListening() {
		if (audioTrack == null) {
			startAudioTrack();
		}
		if (trialPool == null) {
			trialPool = new ThreadPool(1);
		}
		trialPool.execute(tonePlayback);
	}

	// Plays the current waveform for about one second
	private Runnable tonePlayback = () -> {
		// Nothing is generated unless the track is playing, so a stopped or released track stays
		// silent.
		// The track is read once, so releaseAudio nulling the field cannot stop this thread midway.
		final AudioTrack track = audioTrack;
		if (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			final int sampleRate = AudioProperties.getOptimalSampleRate(getApplicationContext());
			final int bufferSize = AudioProperties.getOptimalBufferSize(getApplicationContext());
			final short[] buffer = new short[bufferSize];
			final double freq = 440.0d;
			double pos = 0.0d;
			// Whole buffers totalling about one second of samples; for example 48000 Hz with
			// 1920-sample buffers gives 25 buffers, or 48000 samples, and a buffer larger than the
			// sample rate gives none.
			int cycles = sampleRate / bufferSize;
			for (int i = 0; i < cycles; i++) {
				for (int j = 0; j < bufferSize; j++) {
					// `pos` runs from 0 to 2 and maps onto the 32 steps, so one pass over the
					// waveform takes 2 / 440 s, which is 220 passes a second.
					pos += (freq / sampleRate);
					if (pos >= 2.0d) {
						pos = 0.0d;
					}
					// `pos` times 16 lies in 0 up to 32, so the mask keeps the index in 0 to 31.
					final int index = (int)(pos * 16.0d) & 31;
					// Centres the step values 0 to 15 on zero (-8 to 7) and scales them to about
					// -3277 to 2867.
					buffer[j] = (short)((waveData[index]-8) * 409.5875);
				}
				try {
					track.write(buffer, 0, buffer.length);
				}
				catch (IllegalStateException ise) {
					break;
				}
			}
		}
	};

	private void initViews(Bundle savedInstanceState) {

		Intent intent = getIntent();
		// Without an intent extra the editor opens memory 0.
		this.waveIndex = (intent != null) ? intent.getIntExtra("EDIT_WAVEFORM_INDEX", 0) : 0;
		this.waveforms = getAppSettings().loadPresets(getResources());
		if (savedInstanceState == null) {
			// The working copy takes the length of memory 0 and is then filled from the selected
			// memory.
			this.waveData = new int[waveforms.get(0).length];
			copyWaveData(waveforms.get(waveIndex), waveData);
		}
		else {
			// The working copy, its memory index and the applied memories survive recreation.
			this.waveData = savedInstanceState.getIntArray(EDITOR_SAVE_DATA_KEY);
			this.waveIndex = savedInstanceState.getInt("EDITOR_SAVE_INDEX_KEY", waveIndex);
			for (int i = 0; i < waveforms.size(); i++) {
				waveforms.set(i, savedInstanceState.getIntArray(String.format("WAVEFORM_DATA_%s_KEY", i)));
			}
		}

		this.editorView = findViewById(R.id.editor_view);
		// The view keeps this reference, so both sides always see the same values.
		editorView.setWaveData(waveData);
		editorView.setListener(this);

		this.waveKnob = findViewById(R.id.knob_editor_waveform_name);
		// The knob spans one position per memory, from 0 to size minus 1.
		waveKnob.setMaxValue(waveforms.size()-1);
		waveKnob.setValue(waveIndex);
		waveKnob.setListener(this);

		this.nameView = findViewById(R.id.editor_waveform_name);		
		nameView.setText(loadWaveformNames().get(waveIndex));
		nameView.setOnClickListener(clickListener);
		
		this.applyButton = findViewById(R.id.editor_apply_button);
		applyButton.setOnClickListener(clickListener);
		// After recreation this enables Apply when a restored edit was never applied.
		updateApplyButton();
		
		findViewById(R.id.editor_ok_button).setOnClickListener(clickListener);
		findViewById(R.id.editor_cancel_button).setOnClickListener(clickListener);
		findViewById(R.id.button_randomly_button).setOnClickListener(clickListener);
		findViewById(R.id.editor_trial_listening_button).setOnClickListener(clickListener);
		findViewById(R.id.editor_more_button).setOnClickListener(clickListener);
	}

	private void updateMenu(Menu menu) {
		boolean dirty = !Arrays.equals(waveforms.get(waveIndex), waveData);	
		menu.findItem(R.id.menu_restore).setEnabled(dirty);

		// The factory check compares against the resource presets, not the stored memory, so the
		// two restore items can differ in state.
		boolean factoryDirty = !Arrays.equals(loadPresetData().get(waveIndex), waveData);	
		menu.findItem(R.id.menu_restore_preset_data).setEnabled(factoryDirty);
	}
	
	/**
	 * Copies `source.length` entries, so `dest` must be at least that long.
	 */
	private void copyWaveData(int[] source, int[] dest) {
		System.arraycopy(source, 0, dest, 0, source.length);		
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waveform_editor_layout);
        
		initViews(savedInstanceState);
    }

	@Override
	protected void onStart() {
		super.onStart();
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.waveform_editor_more_menu, menu);
		updateMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	private void showMoreMenu(View anchor) {
		PopupMenu popupMenu = new PopupMenu(getApplicationContext(), anchor);	
		Menu menu = popupMenu.getMenu();
		MenuInflater inflater = popupMenu.getMenuInflater();
		inflater.inflate(R.menu.waveform_editor_more_menu, menu);
		updateMenu(menu);
		// Popup items go through the same handler as the options menu.
		popupMenu.setOnMenuItemClickListener(this::onOptionsItemSelected);
		popupMenu.show();
	}

	/**
	 * Copies only when the working copy differs, so Apply on an unchanged wave does nothing.
	 */
	private void saveWaveform(int waveIndex) {
		boolean dirty = !Arrays.equals(waveforms.get(waveIndex), waveData);	
		if (dirty) {
			copyWaveData(waveData, waveforms.get(waveIndex));
			updateApplyButton();
		}
	}

	/**
	 * Overwrites the working copy from the chosen memory, which discards any unapplied edits.
	 */
	private void selectWaveform(int waveIndex) {
		this.waveIndex = waveIndex;
		copyWaveData(waveforms.get(waveIndex), waveData);
		editorView.setWaveData(waveData);
		editorView.invalidate();
		nameView.setText(loadWaveformNames().get(waveIndex));
		updateApplyButton();
	}
	
	private void startAudioTrack() {
		// Mono 16-bit stream; `play()` is called at once because `tonePlayback` produces sound
		// only while the track is playing.
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
				AudioProperties.getOptimalSampleRate(getApplicationContext()),
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				AudioProperties.getOptimalBufferSize(getApplicationContext()),
				AudioTrack.MODE_STREAM);
		audioTrack.play();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_clear:
				// Zero is the lowest step, so clearing leaves a flat line at the bottom.
				Arrays.fill(waveData, 0);
				break;
			case R.id.menu_restore:
				copyWaveData(waveforms.get(waveIndex), waveData);
				break;
			case R.id.menu_restore_preset_data:
				copyWaveData(loadPresetData().get(waveIndex), waveData);
				break;
			// Unknown items return here, without a redraw or a button update.
			default:
				return true;	
		}
		editorView.setWaveData(waveData);
		editorView.invalidate();
		updateApplyButton();
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back returns OK with the memories as last applied; the unapplied working copy is
				// not written back first.
				setResult(RESULT_OK, buildResultIntent());
				finish();
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Stops playback before the activity is torn down.
		releaseAudio();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putIntArray(EDITOR_SAVE_DATA_KEY, waveData);
		outState.putInt("EDITOR_SAVE_INDEX_KEY", waveIndex);
		// These memory extras use the same keys that `initViews` reads back.
		outState.putAll(buildResultIntent().getExtras());
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onDismissed(String tag) {

	}

	@Override
	public void onWaveformSelected(String tag, int position, Bundle result) {
		// Moves the knob as well as the editor, so the two stay on the same memory.
		if (tag.equals("DIALOG_EDIT_WAVEFORM_MEMORY")) {
			waveKnob.setValue(position);
			waveKnob.invalidate();
			selectWaveform(position); 
		}
	}

	@Override
	public void onCancelled(String tag) {

	}

	@Override
	public void onPressed(KnobView view, float v) {

	}

	@Override
	public void onChanged(KnobView view, float v) {
		// Both turning and releasing the knob reselect, and each call reloads the working copy
		// from memory.
		selectWaveform(view.getIntValue());
	}

	@Override
	public void onReleased(KnobView view, float v) {
		selectWaveform(view.getIntValue());
	}

	@Override
	public void onWaveDataChanged() {
		updateApplyButton();
	}

	/**
	 * Fills the array in place with values from 0 to 15.
	 */
	private int[] randomize(int[] data) {
		int length = data.length;
		for (int i = 0; i < length; i++) {
			data[i] = (int)(Math.random() * 16);
		}
		return data;
	}
	
	// Shuffles the waveform a few times in quick succession
	private void randomizeWave() {
		final Handler handler = new Handler();
		final Runnable r = new Runnable() {
			int count = 0;
			
			@Override
			public void run() {
				// `count` passes 0 through 9 randomize, so the wave is shuffled ten times, 5 ms
				// apart, and the eleventh run stops without reposting.
				if (count++ > 9) {
					handler.removeCallbacks(this);
				}
				else {
					randomize(waveData);
					editorView.setWaveData(waveData);
					editorView.invalidate();
					updateApplyButton();
					handler.postDelayed(this, 5);
				}				
			}
		};
		handler.post(r);
	}	

	/**
	 * The pool is shut down before the track is released; a write that hits the released track
	 * throws `IllegalStateException`, which ends `tonePlayback`'s loop.
	 */
	private void releaseAudio() {
		if (trialPool != null) {
			trialPool.shutdownPool();
			trialPool = null;
		}
		if (audioTrack != null) {
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
		}
	}

	/**
	 * Factory data is read from the same resource array that supplies the memory names.
	 */
	private List<int[]> loadPresetData() {
		return ResourceUtils.getIntArrays(getResources(), R.array.waveform_memory_preset_data_array);
	}
}
