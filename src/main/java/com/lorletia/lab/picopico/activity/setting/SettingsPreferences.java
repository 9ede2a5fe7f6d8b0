/*
 * Keeps one process-wide instance over the app's default SharedPreferences, with typed getters and
 * setters keyed by the Setting enum. getInstance must be called first: on first use it loads the
 * preferences and a single shared editor into static fields. setInt, setFloat and setBoolean only
 * stage changes in that editor and return the instance for chaining; nothing is persisted until
 * commit. Waveform presets are handled apart: each is stored as a comma-joined string under an
 * indexed key and applied at once, and loadPresets lays them over defaults read from resources.
 */
package com.lorletia.lab.picopico.activity.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import app.util.ArrayUtils;
import app.util.ResourceUtils;

import com.lorletia.lab.picopico.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsPreferences {

    private static SharedPreferences preferences;
    /**
     * All callers share this one editor, so changes staged by any caller are applied by whichever
     * caller next calls commit.
     */
    private static SharedPreferences.Editor editor;
	private static SettingsPreferences instance = new SettingsPreferences();

    private SettingsPreferences() {}

	@SuppressLint("CommitPrefEdits")
	private synchronized SettingsPreferences initialize(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        return this;
    }

    private String getStringPref(String key) {
        return preferences.getString(key, null);
    }

    private void putStringPref(String key, String value) {
        String pref = getStringPref(key);
        // Writes and applies at once, but only when the stored string is missing or different.
        if (pref == null || !pref.equals(value))
            editor.putString(key, value).apply();
    }

    private int[] loadPresetWave(int[] defaults, int index){
        // The key is built from the preset index, in the same format savePresetWave writes.
        String key = String.format("ver1.8_preset_wave_instrument_%s_key", index);
        String preset = getStringPref(key);
        // A stored preset replaces the resource default as a whole; with none stored, the default
        // array is returned.
        return preset != null ? ArrayUtils.splitToInts(preset, ",") : defaults;
    }


	public static SettingsPreferences getInstance(Context context) {
		// Once initialized, later calls ignore the context and return the same instance.
		return preferences != null ? instance : instance.initialize(context);
	}

    public SettingsPreferences setFloat(Setting setting, float floatValue) {
        // The comparison is with the stored value or, if absent, the Setting default. Writing a
        // value equal to the default of an absent key stages nothing, and reads keep returning
        // that default.
        if (getFloat(setting) != floatValue)
            editor.putFloat(setting.toString(), floatValue);
        return this;
    }

    public  SettingsPreferences setInt(Setting setting, int intValue) {
        if (getInt(setting) != intValue)
            editor.putInt(setting.toString(), intValue);
        return this;
    }

    public  SettingsPreferences setBoolean(Setting setting, boolean booleanValue) {
        if (getBoolean(setting) != booleanValue)
            editor.putBoolean(setting.toString(), booleanValue);
        return this;
    }


    public List<int[]> loadPresets(Resources resources){
        List<int[]> defaults = ResourceUtils.getIntArrays(resources, R.array.waveform_memory_preset_data_array);
        List<int[]> presets = new ArrayList<>(defaults.size());
        for (int[] preset : defaults) {
            // indexOf compares array references, so it returns this array's position in the
            // defaults list, which selects its stored key.
            preset = loadPresetWave(preset, defaults.indexOf(preset));
            presets.add(preset);
        }
        return presets;
    }


    public void commit() {
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }


    public void savePresetWave(int index, int[] preset) {
        String presetText = ArrayUtils.joinInts(preset, ",");
        putStringPref(String.format("ver1.8_preset_wave_instrument_%s_key", index), presetText);
    }




    public boolean getBoolean(Setting setting) { return preferences.getBoolean(setting.toString(), setting.getDefaultBoolean()); }
    public float getFloat(Setting setting) { return preferences.getFloat(setting.toString(), setting.getDefaultFloat()); }
    public int getInt(Setting setting) { return preferences.getInt(setting.toString(), setting.getDefaultInt()); }


	/**
	 * Each constant sets only the default matching its constructor's type; the other defaults stay
	 * 0, 0f or false. Reading a setting with the wrong getter therefore returns that zero default.
	 */
	public enum Setting {
		KEEP_SCREEN("SCREEN_SLEEP_KEY", true),
		DISPLAY_STATUS_BAR("DISPLAY_STATUSBAR_KEY", true),
		ORIENTATION("ORIENTATION", 0),

		KEYBOARD_LANDSCAPE_WIDTH("KEYBOARD_WIDTH_KEY", 0),
		KEYBOARD_LANDSCAPE_ROWS("KEYBOARD_ROWS_KEY", 0),
		KEYBOARD_PORTRAIT_WIDTH("KEYBOARD_PORTRAIT_WIDTH", 0),
		KEYBOARD_PORTRAIT_ROWS("KEYBOARD_PORTRAIT_ROWS", 1),

		KEYBOARD_THEME("KEYBOARD_THEME_KEY", 0),
		RECORDING_TIME("RECORDING_TIME", 0),
		OSCILLOSCOPE_TYPE("OSCILLOSCOPE_TYPE", 0),
		ENVELOPE_TYPE("ENVELOPE_TYPE_KEY", 0),


		VOLUME("MASTER_VOLUME_KEY", 15),
		WAVEFORM("WAVEFORM_KEY", 0),

		ENVELOPE_CYCLE("ENVELOPE_CYCLE_KEY", 0),
		ENVELOPE_LOOP("ENVELOPE_LOOP_KEY", false),

		ENVELOPE_ATTACK("ENVELOPE_ATTACK_KEY_NORMALIZE", 0.00F),
		ENVELOPE_DECAY("ENVELOPE_DECAY_KEY_NORMALIZE", 0.50F),
		ENVELOPE_SUSTAIN("ENVELOPE_SUSTAIN_KEY_NORMALIZE", 0.50F),
		ENVELOPE_RELEASE("ENVELOPE_RELEASE_KEY_NORMALIZE", 0.50F),

		SWEEP_CYCLE("SWEEP_CYCLE_KEY", 7),
		SWEEP_LOOP("SWEEP_LOOP_KEY", false),

		KEYBOARD_RELATIVE_X("KEYBOARD_SCALE_RATE", 0.f),

        // Set once the secret setting has been unlocked; shows the envelope type setting
        SECRET_ADSR_FLAG("SECRET_ENVELOPE_SETTING_KEY", 0)
		;

		private String key;
		private int defaultInt;
		private float defaultFloat;
		private boolean defaultBoolean;

		Setting(String key, float defaultValue) {
			this.key = key;
			this.defaultFloat = defaultValue;
		}

		Setting(String key, int defaultValue) {
			this.key = key;
			this.defaultInt = defaultValue;
		}

		Setting(String key, boolean defaultValue) {
			this.key = key;
			this.defaultBoolean = defaultValue;
		}

		@Override
		public String toString() {
			return key;
		}

		private boolean getDefaultBoolean() {
			return defaultBoolean;
		}

		private float getDefaultFloat() {
			return defaultFloat;
		}

		private int getDefaultInt() {
			return defaultInt;
		}

	}


}
