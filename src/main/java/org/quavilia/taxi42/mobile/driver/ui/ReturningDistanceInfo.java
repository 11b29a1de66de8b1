/*
 * Holds a distance together with the location it was measured from, and tells whether it still
 * applies at another position. It does while that position is within VALIDITY_SHIFT_METERS (500 m)
 * of the stored location.
 */
package org.quavilia.taxi42.mobile.driver.ui;

import android.location.Location;

import org.quavilia.taxi42.common.Distance;
import org.quavilia.taxi42.common.location.LocationHelper;

public class ReturningDistanceInfo {

    public static final int VALIDITY_SHIFT_METERS = 500;

    private final Location location;
    private final Distance distance;

    public ReturningDistanceInfo(Location location, Distance distance) {
        this.location = location;
        this.distance = distance;
    }
    
    public Distance getDistance() {
        return distance;
    }

    public boolean hasDistance() {
        // A zero or negative length counts as no distance.
        return distance != null && distance.getLength() > 0;
    }

    public boolean valid(Location location) {
        // A zero-length distance is valid anywhere, even when either location is null.
        if (distance != null && distance.getLength() == 0)
            return true;
        
        if (location == null)
            return false;
        
        if (this.location == null)
            return false;
            
        // E.g. a position 300 m from the stored one keeps it valid; 600 m does not.
        return LocationHelper.getDistanceMeters(this.location.getLatitude(), this.location.getLongitude(), 
                location.getLatitude(), location.getLongitude())
                <= VALIDITY_SHIFT_METERS;
    }
    
    public boolean valid(double lat, double lng) {
        // A latitude of zero or below gives false; unlike the other overload, a zero-length
        // distance is not accepted on its own here.
        if (lat <= 0)
            return false;
        
        if (location == null)
            return false;
            
        return LocationHelper.getDistanceMeters(location.getLatitude(), location.getLongitude(), lat, lng)
                <= VALIDITY_SHIFT_METERS;
    }

}
