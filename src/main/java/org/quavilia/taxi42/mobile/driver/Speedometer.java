package org.quavilia.taxi42.mobile.driver;

import android.location.Location;

/**
 * The car's current speed in m/s, from each accepted location fix: the speed the fix reports, or
 * else the distance from the previous fix over the time between them.
 */
public class Speedometer {
	private Location lastLocation;
	private float speed;

	public void locationChanged(Location location) {
		if (location.hasSpeed()) {
			speed = location.getSpeed();
		} else if (lastLocation != null && location.getTime() > lastLocation.getTime()) {
			speed = lastLocation.distanceTo(location) * 1000f / (location.getTime() - lastLocation.getTime());
		}
		lastLocation = location;
	}

	public float getSpeed() {
		return speed;
	}
}
