package org.quavilia.taxi42.mobile.driver;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's private key-value store, shared by the managers that keep data across restarts.
 */
public class Storage {
	private static final String PREFERENCES_NAME = "taxi42";

	private final SharedPreferences preferences;

	public Storage(Context context) {
		preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	/**
	 * A null value removes the key.
	 */
	public void putString(String key, String value) {
		if (value == null) {
			preferences.edit().remove(key).apply();
		} else {
			preferences.edit().putString(key, value).apply();
		}
	}
}
