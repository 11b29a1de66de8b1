package org.quavilia.taxi42.mobile.driver;

import com.google.gson.Gson;

/**
 * Holds the last driver state applied, and keeps it in storage so that a restarted process (the
 * foreground service) carries on polling from it. Null until the first state, and after close.
 */
public class StateManager {
	private static final String PREF_DRIVER_STATE = "driver-state";

	private final Storage storage;
	private DriverState driverState;
	private boolean loaded;

	public StateManager(Storage storage) {
		this.storage = storage;
	}

	public DriverState getDriverState() {
		if (!loaded) {
			String json = storage.getString(PREF_DRIVER_STATE, null);
			driverState = json != null ? new Gson().fromJson(json, DriverState.class) : null;
			loaded = true;
		}
		return driverState;
	}

	public void applyState(DriverState driverState) {
		this.driverState = driverState;
		loaded = true;
		storage.putString(PREF_DRIVER_STATE, driverState != null ? new Gson().toJson(driverState) : null);
	}
}
