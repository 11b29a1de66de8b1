package org.quavilia.taxi42.common.location;

import java.io.Serializable;

/**
 * A point given by latitude and longitude in degrees. Only strictly positive coordinates count as
 * valid (see LocationHelper.coordinatesValid), so the (-1, -1) of an address without coordinates
 * is invalid.
 */
public class Location implements Serializable {

    private final double lat;
    private final double lon;

    public Location(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public boolean hasValidCoordinates() {
        return LocationHelper.coordinatesValid(lat, lon);
    }
}
