/*
 * Runs the driver's settings screen: it loads the stored settings into text fields, check boxes
 * and seek bars, and on apply validates the call name and password and writes a new Settings
 * object through the settings manager. In light mode only the auto-accept distance controls are
 * shown; otherwise only the intercity distance controls are shown. If the call name or password
 * changed, it asks the server for state and classifiers and closes only once commandSuccess
 * handles the reply by restarting MainActivity in a fresh task. Otherwise it closes at once.
 */
package org.quavilia.taxi42.mobile.driver.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;

import org.quavilia.taxi42.mobile.driver.DriverState;
import org.quavilia.taxi42.mobile.driver.R;
import org.quavilia.taxi42.mobile.driver.Settings;
import org.quavilia.taxi42.mobile.driver.commands.GetStateAndClassifiersResponse;
import org.quavilia.taxi42.mobile.driver.commands.Response;
import org.quavilia.taxi42.util.Formatters;

public class SettingsActivity extends CommonActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);

		DriverState state = state();
		
		EditText callName_text = findViewById(R.id.callname_text);
		callName_text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });

		EditText password_text = findViewById(R.id.password_text);
		password_text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });

		SeekBar volume_bar = findViewById(R.id.volume_bar);
		final CheckBox vibrate_checkBox = findViewById(R.id.vibrate_checkBox);
		final CheckBox screen_checkBox = findViewById(R.id.screen_checkBox);
		final TextView autoAcceptDistanceCaption = findViewById(R.id.autoacceptdistance_caption);
		final TextView autoAcceptDistanceTextView = findViewById(R.id.autoacceptdistance_text);
		SeekBar autoAcceptDistance_bar = findViewById(R.id.autoacceptdistance);
		final TextView intercityDistanceCaption = findViewById(R.id.intercitydistance_caption);
		final TextView intercityDistanceText = findViewById(R.id.intercitydistance_text);
		SeekBar intercityDistance_bar = findViewById(R.id.intercitydistance);
		// The two distance controls are mutually exclusive: isLight shows the auto-accept trio and
		// hides the intercity trio, and the reverse otherwise.
		intercityDistanceCaption.setVisibility(state.isLight()?View.GONE:View.VISIBLE);
		intercityDistanceText.setVisibility(state.isLight()?View.GONE:View.VISIBLE);
		intercityDistance_bar.setVisibility(state.isLight()?View.GONE:View.VISIBLE);
		// With 5 km per step, progress 0..20 covers 0..100 km; the two ends are shown as
		// "disabled" and "unlimited" instead of a distance.
		intercityDistance_bar.setMax(20);
		autoAcceptDistanceCaption.setVisibility(state.isLight()?View.VISIBLE:View.GONE);
		autoAcceptDistanceTextView.setVisibility(state.isLight()?View.VISIBLE:View.GONE);
		autoAcceptDistance_bar.setVisibility(state.isLight()?View.VISIBLE:View.GONE);
		final NumberFormat nf = NumberFormat.getInstance();
		// Labels keep at most one decimal, so progress 14 reads as 1.5.
		nf.setMaximumFractionDigits(1);
		if (state.isLight()) {
			autoAcceptDistance_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Progress p maps to (p + 1) / 10 km, so the smallest value is 0.1 km (p = 0)
					// and zero cannot be chosen.
					autoAcceptDistanceTextView.setText(nf.format((seekBar.getProgress() + 1) / 10f));
				}

				public void onStartTrackingTouch(SeekBar arg0) {

				}

				public void onStopTrackingTouch(SeekBar arg0) {

				}
			});
		}
		if (!state.isLight()) {
			intercityDistance_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// For example, progress 6 of 20 shows "30 км.", progress 0 the disabled text
					// and progress 20 the unlimited text.
					intercityDistanceText.setText(formatIntercityDistance(progress, seekBar.getMax()));
			    }
	
				// Each step of the bar is 5 km; the ends mean "disabled" and "unlimited"
				private String formatIntercityDistance(int progress, int max) {
					if (progress == 0) {
						return "межгород отключен";
					} else if (progress == max) {
						return "без ограничений";
					} else {
						return String.format("%s км.", Formatters.DISTANCE_KM.get().format(progress * 5));
					}
				}

				public void onStartTrackingTouch(SeekBar arg0) {

				}

				public void onStopTrackingTouch(SeekBar arg0) {

				}
			});
		}
		CheckBox greetingCheckBox = findViewById(R.id.greeting_checkbox);

		callName_text.setText(settings().getCallName());
		password_text.setText(settings().getPassword());
		// The stored volume is a fraction scaled by 10: 0.7 loads as progress 7 and is saved back
		// as progress / 10.
		volume_bar.setProgress(Math.round(settings().getSoundVolume() * 10f));
		vibrate_checkBox.setChecked(settings().isVibrationEnabled());
		screen_checkBox.setChecked(settings().isScreenAlwaysOn());
		greetingCheckBox.setChecked(settings().isGreetingEnabled());
		// Inverse of the save mapping: 1.5 km gives round(15) - 1 = 14. The listeners are attached
		// above, so a progress change here also updates the labels.
		autoAcceptDistance_bar.setProgress(Math.round(settings().getAutoAcceptDistance() * 10f) - 1);
		// Kilometres are divided by 5 and rounded, so 30 km loads as 6 and a value between steps
		// snaps to the nearest one.
		intercityDistance_bar.setProgress(Math.round(settings().getIntercityDistance() / 5f));
		findViewById(R.id.apply_button).setOnClickListener(v -> {
					// A null text is treated like an empty one, so it fails the checks below.
					String callName = (callName_text.getText() != null) ? callName_text.getText().toString() : "";
					String password = (password_text.getText() != null) ? password_text.getText().toString() : "";
					// Only a zero-length value is rejected; a value of spaces passes.
					if (callName.isEmpty()) {
						PopupNotificator.instance().toast(SettingsActivity.this, "Необходимо задать позывной!", Toast.LENGTH_SHORT);
						return;
					}
					if (password.isEmpty()) {
						PopupNotificator.instance().toast(SettingsActivity.this, "Необходимо задать пароль!", Toast.LENGTH_SHORT);
						return;
					}
					
					// Compared before writeSettings so that the values being compared against are
					// the ones loaded into the form.
					boolean callNameChanged = !callName.equals(settings().getCallName()) || !password.equals(settings().getPassword());
					
					// Auto-detect of the place is always written as true; version and push id are
					// carried over unchanged.
					Settings settings = new Settings(callName, password, volume_bar.getProgress() / 10f,
							vibrate_checkBox.isChecked(), screen_checkBox.isChecked(), true,
							(autoAcceptDistance_bar.getProgress() + 1f) / 10f, intercityDistance_bar.getProgress() * 5, 
							greetingCheckBox.isChecked(), settings().getVersion(), settings().getPushId());
					application().getSettingsManager().writeSettings(settings);
					if (callNameChanged) {
						// The activity stays open while this runs; commandSuccess closes it when
						// the reply arrives.
						commander().getStateAndClassifiers(settings().getPushId(),
								"Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
					} else {
						finish();
					}
				});
	}
	
	@Override
	protected void commandSuccess(Response response) {
		super.commandSuccess(response);
		if (response instanceof GetStateAndClassifiersResponse) {
			application().applyClassifiersResponse((GetStateAndClassifiersResponse)response);
			Intent intent = new Intent(this, MainActivity.class);
			// These flags clear the whole existing task, so the user lands on a new MainActivity
			// with no back stack, built from the freshly applied classifiers.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
	}

}
