/*
 * Collects position fixes from both the platform GPS provider and the Google fused provider,
 * passes them through one shared filter and keeps only the latest accepted fix. Both sources stay
 * registered at all times; GPS-only mode just changes which fixes are accepted and returned. Once
 * a mock fix is seen, every later fix is refused until reinit runs again. close unregisters both
 * sources and forgets the fix.
 */
package org.quavilia.taxi42.mobile.driver;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import org.quavilia.taxi42.mobile.driver.util.TimeUtils;

public class LocationProvider {
	/**
	 * Maximum age in milliseconds (40 seconds) after which the stored fix is treated as absent.
	 */
	public static final int LOCATION_LIVE_TIME = 40000;
	private LocationManager locationManager;
	private FusedLocationProviderClient fusedLocationProviderClient;
	private Location lastLocation;
	private boolean onlyGps = false;
	private boolean mockLocationsDetected = false;
	private final Speedometer speedometer;

	LocationProvider(Context context, Speedometer speedometer) {
		this.speedometer = speedometer;
		reinit(context);
	}

	public Location getLastLocation() {
		if (lastLocation == null)
			return lastLocation;
		// Age is measured on server time because doLocationChanged restamps each accepted fix with
		// server time, so a fix accepted at T is returned until T+40000 ms.
		if (TimeUtils.serverTimeMillis () - lastLocation.getTime() > LOCATION_LIVE_TIME)
			return null;
		// A fused fix stored before switching to GPS-only mode is hidden here rather than cleared.
		if (onlyGps && !LocationManager.GPS_PROVIDER.equals(lastLocation.getProvider()))
			return null;
		return lastLocation;
	}

	public boolean hasLocation() {
		return getLastLocation() != null;
	}

	public void close() {
		if (fusedLocationProviderClient != null) {
			fusedLocationProviderClient.removeLocationUpdates(googlePlayServicesLocationCallback);
			fusedLocationProviderClient = null;
		}
		if (locationManager != null) {
			locationManager.removeUpdates(gpsLocationListener);
			locationManager = null;
		}
		lastLocation = null;
	}

	private void doLocationChanged(Location location) {
		if (location == null)
			return;
		// The flag stays set, so every later fix is dropped until reinit resets it.
		if (mockLocationsDetected) {
			lastLocation = null;
			return;
		}
		if (location.isFromMockProvider()) {
			mockLocationsDetected = true;
			lastLocation = null;
			return;
		}
		if (onlyGps && !LocationManager.GPS_PROVIDER.equals(location.getProvider()))
			return;

		// A fresh GPS fix outranks other providers: a fused fix arriving 10 s after a GPS fix is
		// ignored, but one arriving 45 s after is kept because the GPS fix has expired.
		if (!onlyGps && !LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
			if (accurateLocationExists())
				return;
		}
		// GPS fixes whose reported accuracy radius is above 50 metres are dropped; fixes from
		// other providers get no accuracy check.
		if (LocationManager.GPS_PROVIDER.equals(location.getProvider()) && location.getAccuracy() > 50)
			return;
		// Overwrites the device time so the freshness check in getLastLocation uses the same
		// server clock.
		location.setTime(TimeUtils.serverTimeMillis ());
		lastLocation = location;
		speedometer.locationChanged(location);
	}

	public void setMode(boolean onlyGps) {
		//если режим не поменялся, ничего не делаем
		if (this.onlyGps == onlyGps) return;
		this.onlyGps = onlyGps;
		Log42.d(String.format("Переход в режим получения координат: %s", onlyGps ? "GPS" : "Fused"));
	}

	private boolean accurateLocationExists() {
		// Goes through hasLocation, so an expired or hidden GPS fix does not count.
		return hasLocation() && LocationManager.GPS_PROVIDER.equals(lastLocation.getProvider());
	}

	/**
	 * In fused mode this only reports that the client exists, not that fixes are arriving.
	 */
	public boolean isSourceAvailable() {
		if (onlyGps)
			return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		else
			return fusedLocationProviderClient != null;
	}

	private LocationCallback googlePlayServicesLocationCallback = new LocationCallback() {
		@Override
		public void onLocationResult(LocationResult locationResult) {
			if (locationResult == null)
				return;
			Location location = locationResult.getLastLocation();
			if (location == null)
				return;
			doLocationChanged(location);
		}

		@Override
		public void onLocationAvailability(LocationAvailability locationAvailability) {
		}
	};

	private LocationListener gpsLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			doLocationChanged(location);
		}

		@Override
		public void onStatusChanged(String s, int i, Bundle bundle) {
		}

		@Override
		public void onProviderEnabled(String s) {
			// A provider state change discards the stored fix, so a new one must arrive before
			// hasLocation turns true.
			lastLocation = null;
		}

		@Override
		public void onProviderDisabled(String s) {
			lastLocation = null;
		}
	};

	public boolean isMockLocationsDetected() {
		return mockLocationsDetected;
	}

	/**
	 * Without location permission it returns early, leaving the mock flag and any existing
	 * registrations as they were.
	 */
	public void reinit(Context context) {
		if (!PermissionsHelper.hasLocationPermission(context)) {
			Log42.d("Отсутствуют права на местоположение. Либо отняты, либо спрошены будут позже");
			return;
		}
		mockLocationsDetected = false;
		if (locationManager == null)
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		if (locationManager != null) {
			// Removing the listener before requesting again keeps repeated reinit calls from
			// registering it twice.
			locationManager.removeUpdates(gpsLocationListener);
			try {
				// Asks for GPS fixes at most every 300 ms with no minimum distance.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 300, 0, gpsLocationListener);
			} catch (SecurityException e) {
				Log42.e("Не получилось получить метоположение через GPS", e);
			}
		}
		if (fusedLocationProviderClient == null)
			fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
		fusedLocationProviderClient.removeLocationUpdates(googlePlayServicesLocationCallback);
		// Fused fixes are requested once per second at high accuracy and delivered on the main
		// looper.
		LocationRequest locationRequest = LocationRequest.create().setInterval(1000).setFastestInterval(1000)
				.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		try {
			fusedLocationProviderClient.requestLocationUpdates(locationRequest, googlePlayServicesLocationCallback,
					Looper.getMainLooper());
		} catch (SecurityException e) {
			Log42.e("Не удалось получить местоположение от провайдера гугла", e);
		}
	}

	public boolean isOnlyGps() {
		return onlyGps;
	}
}
