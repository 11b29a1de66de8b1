package org.quavilia.taxi42.mobile.driver;

/**
 * The driver's settings. Screens change them by building a new object from the current values
 * and writing it through SettingsManager; only the version is set in place.
 */
public class Settings {
	private final String callName;
	private final String password;
	/** 0..1 */
	private final float soundVolume;
	private final boolean vibrationEnabled;
	private final boolean screenAlwaysOn;
	private final boolean autoDetectPlace;
	/** km */
	private final float autoAcceptDistance;
	/** km; 0 means intercity orders are off */
	private final int intercityDistance;
	private final boolean greetingEnabled;
	private String version;
	private final String pushId;

	public Settings(String callName, String password, float soundVolume, boolean vibrationEnabled, boolean screenAlwaysOn,
			boolean autoDetectPlace, float autoAcceptDistance, int intercityDistance, boolean greetingEnabled, String version,
			String pushId) {
		this.callName = callName;
		this.password = password;
		this.soundVolume = soundVolume;
		this.vibrationEnabled = vibrationEnabled;
		this.screenAlwaysOn = screenAlwaysOn;
		this.autoDetectPlace = autoDetectPlace;
		this.autoAcceptDistance = autoAcceptDistance;
		this.intercityDistance = intercityDistance;
		this.greetingEnabled = greetingEnabled;
		this.version = version;
		this.pushId = pushId;
	}

	public String getCallName() {
		return callName;
	}

	public String getPassword() {
		return password;
	}

	public float getSoundVolume() {
		return soundVolume;
	}

	public boolean isVibrationEnabled() {
		return vibrationEnabled;
	}

	public boolean isScreenAlwaysOn() {
		return screenAlwaysOn;
	}

	public boolean isAutoDetectPlace() {
		return autoDetectPlace;
	}

	public float getAutoAcceptDistance() {
		return autoAcceptDistance;
	}

	public int getIntercityDistance() {
		return intercityDistance;
	}

	public boolean isGreetingEnabled() {
		return greetingEnabled;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getPushId() {
		return pushId;
	}

	/**
	 * Every request carries the call name, password and version, so without all three the app
	 * cannot talk to the server.
	 */
	public boolean hasLogginPasswordAndVersion() {
		return callName != null && !callName.isEmpty() && password != null && !password.isEmpty()
				&& version != null && !version.isEmpty();
	}

	/**
	 * Goes into the log sent to the developer, so the password and push id are left out.
	 */
	@Override
	public String toString() {
		return "Settings{callName=" + callName + ", soundVolume=" + soundVolume + ", vibrationEnabled=" + vibrationEnabled
				+ ", screenAlwaysOn=" + screenAlwaysOn + ", autoDetectPlace=" + autoDetectPlace + ", autoAcceptDistance="
				+ autoAcceptDistance + ", intercityDistance=" + intercityDistance + ", greetingEnabled=" + greetingEnabled
				+ ", version=" + version + "}";
	}
}
