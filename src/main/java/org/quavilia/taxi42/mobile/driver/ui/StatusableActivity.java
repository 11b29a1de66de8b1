/*
 * Provides a base activity that drives a shared header and footer inside whatever layout a
 * subclass sets. The header shows the call name, balance, bonus balance, driver state and current
 * place, along with GPS and connection status. setContentView looks up those views and makes the
 * status views open LogActivity on tap. It also makes the state column open a dialog for going
 * online, pausing or going off shift; each choice first saves the auto-accept radius and then
 * sends a command. Two self-rescheduling Runnables poll the location provider and the connector
 * every PERIOD milliseconds between onActivityStarted and onActivityStopped. onViewStateUpdate
 * redraws the header from a DriverState.
 */
package org.quavilia.taxi42.mobile.driver.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Map;

import org.quavilia.taxi42.mobile.driver.DriverState;
import org.quavilia.taxi42.mobile.driver.LocationProvider;
import org.quavilia.taxi42.mobile.driver.R;
import org.quavilia.taxi42.mobile.driver.Settings;
import org.quavilia.taxi42.util.Formatters;

public class StatusableActivity extends CommonActivity {

	/**
	 * Polling interval in milliseconds for both status checkers.
	 */
	private static final int PERIOD = 1000;

	private final Runnable locationStateChecker = new Runnable() {
		// Conditions are checked in priority order: mock locations win over a missing source,
		// which wins over having or awaiting a fix. Each branch returns after setting its text.
		void updateLocationState(boolean hasLocation, boolean locationSourceAvailable, boolean mockLocations, boolean onlyGps) {
			// gps_image is null until setContentView has run, so a tick arriving before that does
			// nothing.
			if (gps_image == null)
				return;
			if (mockLocations) {
				gps_text.setTextColor(Color.RED);
				gps_text.setText("Обнаружена подмена координат!");
				return;
			}
			if (!locationSourceAvailable) {
				gps_text.setTextColor(Color.RED);
				gps_text.setText((onlyGps)?"Источник GPS недоступен!":"Источник недоступен!");
				return;
			}
			gps_text.setTextColor(Color.WHITE);
			if (hasLocation) {
				gps_text.setText("Доступно" + ((onlyGps)?" (высокая точность)":""));
				return;
			}
			gps_text.setText("Ожидание координат" + ((onlyGps)?" (высокая точность)":"") + "...");
		}

		// Reposting itself keeps the check running once per PERIOD until onActivityStopped removes
		// the pending callback.
		public void run() {
			LocationProvider locationProvider = application().getLocationProvider();
			updateLocationState(locationProvider.hasLocation(), locationProvider.isSourceAvailable(), locationProvider.isMockLocationsDetected(), locationProvider.isOnlyGps());
			handler().postDelayed(locationStateChecker, PERIOD);
		}
	};

	private final Runnable connectionStateChecker = new Runnable() {
		private void updateConnectionState(boolean connected) {
			// Same guard as the location checker: nothing to update before the views are looked
			// up.
			if (connection_image == null)
				return;
			if (connected) {
				connection_text.setText("Подключен");
				return;
			}
			connection_text.setText("Подключение...");
		}

		public void run() {
			updateConnectionState(application().getConnector().isConnected());
			handler().postDelayed(connectionStateChecker, PERIOD);
		}
	};

	private TextView callName_text;
	private ImageView gps_image;
	private TextView gps_text;
	private ImageView connection_image;
	private TextView connection_text;
	private TextView balance_caption;
	private TextView balance_text;
	private TextView bonuses_caption;
	private TextView bonus_balance_text;
	private ImageView state_image;
	private TextView state_text;
	private TextView place_text;
	private LinearLayout header;
	private LinearLayout footer;

	private LinearLayout stateLayout;

	/**
	 * The layout must contain the GPS, connection and state column views, since listeners are set
	 * on them without null checks. The header and footer may be absent, as every later use checks
	 * them for null.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		header = findViewById(R.id.header);
		footer = findViewById(R.id.footer);
		callName_text = findViewById(R.id.call_name_text);
		balance_caption = findViewById(R.id.balance_caption);
		balance_text = findViewById(R.id.balance_text);
		bonuses_caption = findViewById(R.id.bonuses_caption);
		bonus_balance_text = findViewById(R.id.bonus_balance);

		state_text = findViewById(R.id.state_text);
		place_text = findViewById(R.id.place_name_text);
		state_image = findViewById(R.id.state_image);
		gps_image = findViewById(R.id.gps_image);
		connection_image = findViewById(R.id.connection_image);
		gps_text = findViewById(R.id.gps_text);
		connection_text = findViewById(R.id.connection_text);
		gps_image.setOnClickListener(v -> startActivity(new Intent(StatusableActivity.this, LogActivity.class)));
		gps_text.setOnClickListener(v -> startActivity(new Intent(StatusableActivity.this, LogActivity.class)));
		connection_image.setOnClickListener(v -> startActivity(new Intent(StatusableActivity.this, LogActivity.class)));
		connection_text.setOnClickListener(v -> startActivity(new Intent(StatusableActivity.this, LogActivity.class)));
		stateLayout = findViewById(R.id.state_column);
		stateLayout.setOnClickListener(v -> {
			DriverState state = state();
			View view = getLayoutInflater().inflate(R.layout.state_dialog, null);
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(view);
			final TextView radiusText = dialog.findViewById(R.id.dstate_text);
			final SeekBar radiusBar = dialog.findViewById(R.id.dstate_radius);
			TextView autoAcceptRadiusCaption = dialog.findViewById(R.id.autoAcceptRadiusCaption);
			CheckBox workWithoutPriorityCheckBox = dialog.findViewById(R.id.work_without_priority_checkbox);
			workWithoutPriorityCheckBox.setVisibility(state.canWorkWithoutPriority() ? View.VISIBLE : View.GONE);
			// The checkbox appears only when working without priority is allowed, and can be
			// changed only while offline.
			workWithoutPriorityCheckBox.setChecked(state.canWorkWithoutPriority() && state.workingWithoutPriority());
			workWithoutPriorityCheckBox.setEnabled(state.isOffline());
			radiusText.setVisibility(state.isLight() ? View.VISIBLE : View.GONE);
			radiusBar.setVisibility(state.isLight() ? View.VISIBLE : View.GONE);
			autoAcceptRadiusCaption.setVisibility(state.isLight() ? View.VISIBLE : View.GONE);
			// Uses the same (p + 1) / 10 km mapping as the settings screen: 1.5 km loads as
			// progress 14. Loaded in every mode, as each row below writes it back.
			radiusBar.setProgress(Math.round(settings().getAutoAcceptDistance() * 10f) - 1);
			if (state.isLight()) {
				radiusBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						radiusText.setText(Formatters.DISTANCE_KM.get().format((seekBar.getProgress() + 1f) / 10f));
					}
	
					public void onStartTrackingTouch(SeekBar arg0) {
	
					}
	
					public void onStopTrackingTouch(SeekBar arg0) {
	
					}
				});
				// Sets the initial label, because setProgress ran before this listener was
				// attached.
				radiusText.setText(Formatters.DISTANCE_KM.get().format((radiusBar.getProgress() + 1f) / 10f));
			}
			final TextView onlineText = dialog.findViewById(R.id.online_text);
			if (state.isOffline())
				onlineText.setText("Начать смену");
			else
				onlineText.setText("Готов к заказам");
			// Each row reads the state again at tap time, since it may have changed while the
			// dialog was open. Here offline sends driverOn with 0, paused sends setDriverState
			// with 0, and any other state sends nothing after the radius is saved. The priority
			// flag is passed only when allowed, otherwise null.
			view.findViewById(R.id.state_on_row).setOnClickListener(v2 -> {
				dialog.dismiss();
				applyAutoAcceptDistance((radiusBar.getProgress() + 1f) / 10f);
				DriverState currentState = state();
				if (currentState.isOffline()) {
					commander().driverOn(0, currentState.canWorkWithoutPriority() ? Boolean.valueOf(workWithoutPriorityCheckBox.isChecked()) : null, "Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
				} else if (currentState.isPaused()) {
					commander().setDriverState(0, "Пожалуйста, подождите...",
							ACTIVITY_COMMAND_LISTENER);
				}
			});
			// Mirrors the row above with 2: driverOn when offline, setDriverState only when free.
			view.findViewById(R.id.state_paused_row).setOnClickListener(v2 -> {
				dialog.dismiss();
				applyAutoAcceptDistance((radiusBar.getProgress() + 1f) / 10f);
				DriverState currentState = state();
				if (currentState.isOffline()) {
					commander().driverOn(2, currentState.canWorkWithoutPriority() ? Boolean.valueOf(workWithoutPriorityCheckBox.isChecked()) : null, "Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
				} else if (currentState.isFree()) {
					commander().setDriverState(2, "Пожалуйста, подождите...",
							ACTIVITY_COMMAND_LISTENER);
				}
			});
			view.findViewById(R.id.state_off_row).setOnClickListener(v2 -> {
				dialog.dismiss();
				applyAutoAcceptDistance((radiusBar.getProgress() + 1f) / 10f);
				// Sent for every current state, with no state check.
				commander().driverOff(
						false,
						"Пожалуйста, подождите...", ACTIVITY_COMMAND_LISTENER);
			});
			dialog.show();
		});

		showHeader();
		showFooter();
	}

	/**
	 * Nothing is redrawn unless the header is visible and its views were found. Bonus views are
	 * hidden first and shown only for a positive bonus balance.
	 */
	protected void onViewStateUpdate(DriverState state) {
		super.onViewStateUpdate(state);
		if (isHeaderVisible() && callName_text != null) {
			callName_text.setText(settings().getCallName());
			balance_text.setText(Formatters.MONEY.get().format(state.getBalance()));
			bonuses_caption.setVisibility(View.GONE);
			bonus_balance_text.setVisibility(View.GONE);
			if (state.getBonusBalance() > 0) {
				bonuses_caption.setVisibility(View.VISIBLE);
				bonus_balance_text.setVisibility(View.VISIBLE);
				bonus_balance_text.setText(Formatters.MONEY.get().format(state.getBonusBalance()));
			}
			// Offline ends the update here, with no place shown.
			if (state.isOffline()) {
				state_image.setImageResource(R.drawable.red);
				state_text.setText("Не на смене");
				if (place_text != null)
					place_text.setVisibility(View.GONE);
				return;
			}
			place_text.setVisibility(View.GONE);
			if (state.isPaused()) {
				state_image.setImageResource(R.drawable.yellow);
				state_text.setText("Не назначать");
			}
			if (state.isAvailable()) {
				state_image.setImageResource(R.drawable.green);
				state_text.setText("Готов к заказам");
			}
			// The place line is built only when the place id is a nonzero integer present in the
			// classifier places. A parse failure or a missing name returns early and leaves the
			// place text hidden. Light mode appends the auto-accept radius; otherwise queue
			// positions are appended, for example "name, 3-й (5-й)".
			StringBuilder placeTextBuilder = new StringBuilder();
			String placeId = state.getPlace();
			int placeNum = state.getPlaceNum();
			final Map<Integer,String> places = application().getClassifierManager().getPlaces();
			if (places != null && placeId != null && !placeId.isEmpty() && !"0".equals(placeId)) {
				int id = 0;
				try {
					id = Integer.parseInt(placeId);
				} catch (Exception e) {
					return;
				}
				String placeName = places.get(id);
				if (placeName == null || placeName.isEmpty())
					return;
				placeTextBuilder.append(placeName);
				if (state.isLight()) {
					placeTextBuilder.append(", ").append(Formatters.DISTANCE_KM.get().format(settings().getAutoAcceptDistance())).append("км.");
				} else {
					if (placeNum > 0) {
						placeTextBuilder.append(", ").append(placeNum).append("-й");
					}
					int unformattedAcceptNum = state.getPlaceNum2();
					if (unformattedAcceptNum > 0) {
						placeTextBuilder.append(" (").append(unformattedAcceptNum).append("-й)");
					}
				}
				place_text.setText(placeTextBuilder.toString());
				place_text.setVisibility(View.VISIBLE);
			}
		}
	}

	protected void showHeader() {
		View headerView = findViewById(R.id.header);
		if (headerView != null)
			headerView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Returns 0 when the layout has no header, and also before it has been laid out, when
	 * getHeight is still 0.
	 */
	protected int getHeaderHeight() {
		if (header == null)
			return 0;
		return header.getHeight();
	}

	protected boolean isFooterVisible() {
		return (footer != null && footer.getVisibility() == View.VISIBLE);
	}

	private boolean isHeaderVisible() {
		return (header != null && header.getVisibility() == View.VISIBLE);
	}

	void hideHeader() {
		if (header != null)
			header.setVisibility(View.GONE);
	}

	void showFooter() {
		if (footer != null)
			footer.setVisibility(View.VISIBLE);
	}

	protected void hideFooter() {
		if (footer != null)
			footer.setVisibility(View.GONE);
	}

	protected void onActivityStopped() {
		super.onActivityStopped();
		handler().removeCallbacks(locationStateChecker);
		handler().removeCallbacks(connectionStateChecker);
	}

	/**
	 * Calling run directly updates the status at once and schedules the next tick.
	 */
	protected void onActivityStarted() {
		super.onActivityStarted();
		locationStateChecker.run();
		connectionStateChecker.run();
	}

	/**
	 * Rewrites the current settings with only the auto-accept distance replaced; unlike the
	 * settings screen, it keeps the stored auto-detect-place flag.
	 */
	private void applyAutoAcceptDistance(float distance) {
		Settings newSettings = new Settings(settings().getCallName(), settings().getPassword(), 
				settings().getSoundVolume(), settings().isVibrationEnabled(), settings().isScreenAlwaysOn(), 
				settings().isAutoDetectPlace(), distance, settings().getIntercityDistance(),
					settings().isGreetingEnabled(), settings().getVersion(), settings().getPushId());
		application().getSettingsManager().writeSettings(newSettings);
	}

	/**
	 * Needs setContentView to have run first, since stateLayout is set there.
	 */
	protected void showStateColumn() {
		stateLayout.setVisibility(View.VISIBLE);
	}

	protected void hideStateColumn() {
		stateLayout.setVisibility(View.GONE);
	}
}
