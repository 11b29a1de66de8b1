package org.quavilia.taxi42.mobile.driver;

import com.google.gson.Gson;

/**
 * Keeps the settings in storage as JSON. Before anything is written, defaults are served, so
 * getSettings never returns null.
 */
public class SettingsManager {
	private static final String PREF_SETTINGS = "settings";

	private final Storage storage;
	private Settings settings;

	public SettingsManager(Storage storage) {
		this.storage = storage;
	}

	public Settings getSettings() {
		if (settings == null) {
			String json = storage.getString(PREF_SETTINGS, null);
			settings = json != null ? new Gson().fromJson(json, Settings.class)
					: new Settings(null, null, 1f, true, false, true, 1.5f, 100, true, null, null);
		}
		return settings;
	}

	public void writeSettings(Settings settings) {
		this.settings = settings;
		storage.putString(PREF_SETTINGS, new Gson().toJson(settings));
	}
}
