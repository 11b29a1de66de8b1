/*
 * Pins the distance formulas and the coordinate check of LocationHelper to worked numbers:
 * great-circle distances in whole and in fractional metres, exactly zero for identical points, the
 * flat approximation, and which coordinates count as valid.
 */
package org.quavilia.taxi42.common.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LocationHelperTest {

    // One degree of a great circle on a sphere of radius 6371210 m.
    private static final double ONE_DEGREE = 6371210.0 * Math.PI / 180;

    @Test
    public void greatCircleDistanceInMeters() {
        // One degree along a meridian, and one degree of longitude on the equator, both come to
        // 111198.6 m, which rounds to 111199 in whole metres.
        assertEquals(111199, LocationHelper.getDistanceMeters(57.0, 41.0, 58.0, 41.0));
        assertEquals(111199, LocationHelper.getDistanceMeters(new Location(0.0, 40.0), new Location(0.0, 41.0)));
        assertEquals(ONE_DEGREE, LocationHelper.getHaversineDistance(57.0, 41.0, 58.0, 41.0), 1e-6);
        // A quarter of the circle, from the equator to the pole.
        assertEquals(90 * ONE_DEGREE, LocationHelper.getDistance(0.0, 41.0, 90.0, 41.0), 1e-3);
    }

    @Test
    public void samePointIsZeroNotNaN() {
        // Identical points must give exactly 0, with no tolerance allowed.
        assertEquals(0.0, LocationHelper.getDistance(57.000001, 47.000001, 57.000001, 47.000001), 0);
    }

    @Test
    public void flatDistanceUsesOneFactorForBothAxes() {
        // sqrt(0.03^2 + 0.04^2) = 0.05 degrees * 111134.861111 m.
        assertEquals(5557, LocationHelper.getDistanceMetersFlat(new Location(57.00, 41.00), new Location(57.03, 41.04)));
    }

    @Test
    public void onlyStrictlyPositiveCoordinatesAreValid() {
        // Both coordinates must be above zero, so a zero latitude, a negative longitude and the
        // (-1, -1) pair all fail.
        assertTrue(new Location(57.0, 41.0).hasValidCoordinates());
        assertFalse(new Location(0.0, 41.0).hasValidCoordinates());
        assertFalse(LocationHelper.coordinatesValid(57.0, -0.5));
        assertFalse(new Location(-1, -1).hasValidCoordinates());
    }
}
