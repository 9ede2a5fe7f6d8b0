/*
 * Runs the settings screen. initViews loads each stored setting into a KnobView, and releasing a
 * knob narrows or widens the landscape width range or applies the status bar and screen-awake
 * state at once. Pressing back builds a result intent from the knob values, sets it with RESULT_OK
 * and finishes. onPause then sees the activity finishing and writes the knobs back through
 * SettingsPreferences. Buttons open the about and license dialogs or outside apps, and confirming
 * the about dialog with OK unlocks a hidden envelope setting stored as a flag.
 */
package com.lorletia.lab.picopico.activity.setting;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorletia.lab.picopico.R;
import com.lorletia.lab.picopico.component.dialog.ButtonDialog;
import com.lorletia.lab.picopico.component.dialog.LicenseDialog;
import com.lorletia.lab.picopico.component.knob.KnobView;
import com.lorletia.lab.picopico.component.util.BaseActivity;

import static android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
import static com.lorletia.lab.picopico.activity.setting.SettingsPreferences.Setting.DISPLAY_STATUS_BAR;
import static com.lorletia.lab.picopico.activity.setting.SettingsPreferences.Setting.ENVELOPE_TYPE;
import static com.lorletia.lab.picopico.activity.setting.SettingsPreferences.Setting.KEEP_SCREEN;
import static com.lorletia.lab.picopico.activity.setting.SettingsPreferences.Setting.KEYBOARD_LANDSCAPE_ROWS;
import static com.lorletia.lab.picopico.activity.setting.SettingsPreferences.Setting.KEYBOARD_LANDSCAPE_WIDTH;
import static com.lorletia.lab.picopico.activity.setting.SettingsPreferences.Setting.KEYBOARD_PORTRAIT_ROWS;
import static com.lorletia.lab.picopico.activity.setting.SettingsPreferences.Setting.KEYBOARD_PORTRAIT_WIDTH;
import static com.lorletia.lab.picopico.activity.setting.SettingsPreferences.Setting.KEYBOARD_THEME;
import static com.lorletia.lab.picopico.activity.setting.SettingsPreferences.Setting.ORIENTATION;
import static com.lorletia.lab.picopico.activity.setting.SettingsPreferences.Setting.OSCILLOSCOPE_TYPE;
import static com.lorletia.lab.picopico.activity.setting.SettingsPreferences.Setting.RECORDING_TIME;
import static com.lorletia.lab.picopico.activity.setting.SettingsPreferences.Setting.SECRET_ADSR_FLAG;

public class SettingsActivity extends BaseActivity implements KnobView.KnobListener, ButtonDialog.ButtonDialogCallback {

	private KnobView themeKnob;
	private KnobView recordingTimeKnob;
	private KnobView oscilloscopeKnob;
	private KnobView envelopeTypeKnob;

	private KnobView statusBarKnob;
	private KnobView keepScreenKnob;
	private KnobView orientationKnob;

	private KnobView widthLandKnob;
	private KnobView rowsLandKnob;

	private KnobView widthPortKnob;
	private KnobView rowsPortKnob;

	/**
	 * Holds the landscape width the user last chose, or the wider value seen just before a row
	 * change clipped it. updateWidthMaxValue uses it to restore the width when the range widens
	 * again, and saveSettings stores this field rather than the knob's value.
	 */
	private int keyboardLandscapeWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_layout);
		initViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving only when finishing skips ordinary pauses, such as when this screen opens another
		// app. The back key path reaches here after finish().
		if (isFinishing()) {
			saveSettings();
		}
	}


	/**
	 * Intercept keypress to detect when the back/close button has been pushed. Force the setting screen to close with result.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The result is set before finish() so the caller gets the knob values. Status bar,
			// keep-screen, orientation and recording time are not in it; they are only saved.
			setResult(Activity.RESULT_OK, buildResultIntent());
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}


	private void initViews() {
		SettingsPreferences settings = getAppSettings();

		int rows = settings.getInt(KEYBOARD_LANDSCAPE_ROWS);
		keyboardLandscapeWidth = settings.getInt(KEYBOARD_LANDSCAPE_WIDTH);
		int rowsPort = settings.getInt(KEYBOARD_PORTRAIT_ROWS);
		int widthPort = settings.getInt(KEYBOARD_PORTRAIT_WIDTH);

		int keyTheme = settings.getInt(KEYBOARD_THEME);
		int recordingTime = settings.getInt(RECORDING_TIME);
		int oscilloscope = settings.getInt(OSCILLOSCOPE_TYPE);
		int envelopeType = settings.getInt(ENVELOPE_TYPE);
		boolean statusBarShown = settings.getBoolean(DISPLAY_STATUS_BAR);
		boolean keepScreen = settings.getBoolean(KEEP_SCREEN);
		int orientation = settings.getInt(ORIENTATION);
		int secrets = settings.getInt(SECRET_ADSR_FLAG);

		View.OnClickListener onClickListener = v -> {
			int errMsg = 0; // 0 means no error message to show

			switch (v.getId()) {

				// Open License Dialog
				case R.id.button_license:
					showLicenseDialog();
					break;

				// Open Application Info
				case R.id.button_about:
					showAboutDialog();
					break;

				// Open Activity to Google Play
				case R.id.button_google_play:
					// The error is preset and cleared only after startActivity returns, so an
					// ActivityNotFoundException leaves it set and the alert below shows it.
					errMsg = R.string.not_found_google_play_app;
					try {
						Uri playUri = Uri.parse(getString(R.string.google_play_url));
						Intent intent = new Intent(Intent.ACTION_VIEW, playUri);
						startActivity(intent);
						errMsg = 0;
					}
					catch (ActivityNotFoundException ignored) {}
					break;

				// Open Activity for contact
				case R.id.button_contact:
					// Same preset-then-clear pattern as the store link, so a device without a mail
					// app gets the alert.
					errMsg = R.string.not_found_email_app;
					try {
						Uri mailUri = Uri.fromParts("mailto", getString(R.string.email_address), null);
						Intent intent = new Intent(Intent.ACTION_SENDTO, mailUri);
						startActivity(intent);
						errMsg = 0;
					}
					catch (ActivityNotFoundException ignored) {}
					break;
			}
			if (errMsg > 0)
				showAlert(getString(errMsg));
			unrepeatable(v);
		};
		findViewById(R.id.button_about).setOnClickListener(onClickListener);
		findViewById(R.id.button_license).setOnClickListener(onClickListener);
		findViewById(R.id.button_google_play).setOnClickListener(onClickListener);
		findViewById(R.id.button_contact).setOnClickListener(onClickListener);

		rowsLandKnob = findViewById(R.id.knob_rows_land);
		rowsLandKnob.setValue(rows);
		rowsLandKnob.setListener(this);

		String fmtWidth = getString(R.string.fmt_width);
		// Eight labels for width indices 0 to 7, shown as 1 to 8 through fmt_width. Both the
		// landscape and portrait width knobs use them.
		String[] widthTexts = new String[8];
		for (int i = 0; i < 8; ++i)
			widthTexts[i] = String.format(fmtWidth, i + 1);

		widthLandKnob = findViewById(R.id.knob_width_land);
		widthLandKnob.setDisplayValues(widthTexts);
		widthLandKnob.setValue(keyboardLandscapeWidth);
		// Called after the stored width is set, so the range for the stored row count is applied
		// to it.
		updateWidthMaxValue(rows);
		widthLandKnob.setListener(this);

		// The portrait, recording time, oscilloscope and envelope knobs get no listener. Their
		// values are read only by saveSettings and buildResultIntent.
		rowsPortKnob = findViewById(R.id.knob_rows_port);
		rowsPortKnob.setValue(rowsPort);

		widthPortKnob = findViewById(R.id.knob_width_port);
		widthPortKnob.setDisplayValues(widthTexts);
		widthPortKnob.setValue(widthPort);

		themeKnob = findViewById(R.id.knob_key_theme);
		themeKnob.setValue(keyTheme);
		themeKnob.setListener(this);

		orientationKnob = findViewById(R.id.knob_orientation);
		orientationKnob.setValue(orientation);
		orientationKnob.setListener(this);

		statusBarKnob = findViewById(R.id.knob_status_bar);
		statusBarKnob.setValue(statusBarShown);
		statusBarKnob.setListener(this);

		keepScreenKnob = findViewById(R.id.knob_keep_screen);
		keepScreenKnob.setValue(keepScreen);
		keepScreenKnob.setListener(this);

		recordingTimeKnob = findViewById(R.id.knob_recording_time);
		recordingTimeKnob.setValue(recordingTime);

		oscilloscopeKnob = findViewById(R.id.knob_oscilloscope);
		oscilloscopeKnob.setValue(oscilloscope);

		envelopeTypeKnob = findViewById(R.id.knob_envelope_type);
		envelopeTypeKnob.setValue(envelopeType);

		// The envelope type section stays hidden, with its knob disabled, until the unlock flag
		// has been stored.
		setSecretVisibility(secrets > 0 ? View.VISIBLE : View.GONE);

	}



	@Override
	public void onPressed(KnobView knobView, float v) {

	}

	@Override
	public void onChanged(KnobView knobView, float v) {

	}

	@Override
	public void onReleased(KnobView knobView, float v) {
		// Only releases act. Status bar and screen wake take effect at once, while the other knobs
		// are read when leaving.
		switch (knobView.getId()) {
			case R.id.knob_rows_land:
				updateWidthMaxValue(knobView.getIntValue());
				break;
			case R.id.knob_width_land:
				// Remembering an explicit choice lets updateWidthMaxValue bring it back after a
				// row change narrows and then widens the range.
				keyboardLandscapeWidth = knobView.getIntValue();
				break;
			case R.id.knob_status_bar:
				setStatusBarShown(knobView.isOn());
				break;
			case R.id.knob_keep_screen:
				setScreenAwake(knobView.isOn());
				break;
		}
	}

	@Override
	public void onCancelled(String s) {}

	/**
	 * Callback for the button click on the about dialog.
	 */
	@Override
	public void onButtonClicked(String tag, int which, Bundle params) {
		// The tag matches the one showAboutDialog uses, so buttons from the alert dialog, which
		// has an empty tag, are ignored.
		if ("ABOUT_THIS_APP".equals(tag)) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Confirming the about dialog with OK is what unlocks the hidden envelope
					// setting.
					unlockSecretSetting();
					break;

				// Open application settings
				case DialogInterface.BUTTON_NEUTRAL:
					try {
						Uri packageUri = Uri.parse("package:" + getPackageName());
						Intent intent = new Intent(ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
						// NEW_TASK opens the system app-details screen in its own task.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);

					}
					catch (ActivityNotFoundException ignored) {}
					break;

			}
		}
	}

	@Override
	public void onDismissed(String s) {
	}


	/**
	 * The setters stage only keys whose value differs from the stored one, and commit then applies
	 * them. The unlock flag is not written here because unlockSecretSetting applies it itself.
	 */
	private void saveSettings() {
		SettingsPreferences settings = getAppSettings();
		settings.setBoolean(DISPLAY_STATUS_BAR, statusBarKnob.isOn());
		settings.setBoolean(KEEP_SCREEN, keepScreenKnob.isOn());
		settings.setInt(ORIENTATION, orientationKnob.getIntValue());
		settings.setInt(KEYBOARD_LANDSCAPE_WIDTH, keyboardLandscapeWidth);
		settings.setInt(KEYBOARD_LANDSCAPE_ROWS, rowsLandKnob.getIntValue());
		settings.setInt(KEYBOARD_PORTRAIT_WIDTH, widthPortKnob.getIntValue());
		settings.setInt(KEYBOARD_PORTRAIT_ROWS, rowsPortKnob.getIntValue());
		settings.setInt(KEYBOARD_THEME, themeKnob.getIntValue());
		settings.setInt(RECORDING_TIME, recordingTimeKnob.getIntValue());
		settings.setInt(OSCILLOSCOPE_TYPE, oscilloscopeKnob.getIntValue());
		settings.setInt(ENVELOPE_TYPE, envelopeTypeKnob.getIntValue());
		settings.commit();
	}

	private void showAboutDialog() {
		String appName = getString(R.string.app_name);
		// Both format strings are filled in: one with the package version name, the other with the
		// app name.
		String version = String.format(getString(R.string.version), getVersionName());
		String desc = String.format(getString(R.string.about_this_app_description), appName);

		ButtonDialog dialog = ButtonDialog.newInstance();
		dialog.setIconRes(R.mipmap.ic_launcher);
		dialog.setTitle(appName);
		dialog.setMessage(version + "\n\n" + desc);
		dialog.setPositiveToOk();
		dialog.setNeutralResId(R.string.app_info);
		// This tag sends the dialog's button callback to the ABOUT_THIS_APP branch of
		// onButtonClicked.
		dialog.show(getSupportFragmentManager(), "ABOUT_THIS_APP");
	}


	private void showLicenseDialog() {
		// The license dialog is posted to show 100 ms after the click, through a Handler on the
		// current (main) looper.
		new Handler().postDelayed(() -> {
			LicenseDialog d = LicenseDialog.newInstance();
			d.setTitle(getString(R.string.open_source_license));
			d.setPositiveResId(R.string.close);
			d.show(getSupportFragmentManager(), "");
		}, 100);

	}

	private void showAlert(String message) {
		ButtonDialog dialog = ButtonDialog.newInstance();
		dialog.setTitle(getString(R.string.alert));
		dialog.setMessage(message);
		dialog.setPositiveToOk();
		dialog.show(getSupportFragmentManager(), "");
	}


	private void setSecretVisibility(int visibility) {
		LinearLayout secrets = findViewById(R.id.secret_setting);
		secrets.setVisibility(visibility);
		// The envelope type knob is enabled only while its section is visible.
		envelopeTypeKnob.setEnabled(visibility == View.VISIBLE);
	}


	private void updateWidthMaxValue(int rows) {
		// Each extra row halves the available width: rows 0, 1, 2 and 3 give maximum indices 7, 3,
		// 1 and 0.
		int max = (8 >> rows) - 1;
		// Returning early when the range already matches means a row release that changes nothing
		// leaves the width alone.
		if (widthLandKnob.getMaxValue() == max)
			return;

		int value = widthLandKnob.getIntValue();

		// A value at or above the new limit may be clipped, so it is remembered for a later
		// widening.
		if (value >= max)
			keyboardLandscapeWidth = value;

		widthLandKnob.setMaxValue(max);

		// Clip to the new limit, or raise to the remembered width when the range grew. Example:
		// width 6 at rows 0; rows set to 1 gives max 3, remembers 6 and shows 3; rows back to 0
		// gives max 7, and max(3, 6) restores 6.
		value = value > max ? max : Math.max(value, keyboardLandscapeWidth);
		widthLandKnob.setValue(value);
		widthLandKnob.invalidate();

	}


	private void unlockSecretSetting() {
		SettingsPreferences settings = getAppSettings();
		// An existing flag makes repeated OK presses do nothing.
		if (settings.getInt(SECRET_ADSR_FLAG) > 0)
			return; // Already unlocked

		// The flag is applied right away rather than left for saveSettings, so it is stored even
		// if the screen is not closed with back.
		settings.setInt(SECRET_ADSR_FLAG, 1).commit();
		// The section appears and the toast shows 200 ms after the unlock.
		new Handler().postDelayed(() -> {
			setSecretVisibility(View.VISIBLE);
			showToast(R.string.add_adsr_envelope, Toast.LENGTH_LONG);
		}, 200);
	}



	private Intent buildResultIntent() {
		// Extras are keyed by each Setting's preference key, so the receiver reads them with the
		// same toString names.
		return new Intent()
				.putExtra(KEYBOARD_LANDSCAPE_WIDTH.toString(), widthLandKnob.getIntValue())
				.putExtra(KEYBOARD_LANDSCAPE_ROWS.toString(), rowsLandKnob.getIntValue())
				.putExtra(KEYBOARD_PORTRAIT_WIDTH.toString(), widthPortKnob.getIntValue())
				.putExtra(KEYBOARD_PORTRAIT_ROWS.toString(), rowsPortKnob.getIntValue())
				.putExtra(KEYBOARD_THEME.toString(), themeKnob.getIntValue())
				.putExtra(OSCILLOSCOPE_TYPE.toString(), oscilloscopeKnob.getIntValue())
				.putExtra(ENVELOPE_TYPE.toString(), envelopeTypeKnob.getIntValue());
	}


	private String getVersionName() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			return info.versionName;
		}
		catch (PackageManager.NameNotFoundException ex) {
			// If the package lookup fails, the system's generic unknown-name string is shown in
			// place of the version.
			return getString(android.R.string.unknownName);
		}
	}



}
