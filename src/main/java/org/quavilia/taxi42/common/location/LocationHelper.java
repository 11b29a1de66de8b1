/*
 * Measures distances between latitude/longitude points given in degrees, either on a sphere of
 * radius EARTH_RADIUS or in flat degree space. The Location overload and the four-double overload
 * both round the double returned by getDistance, while getHaversineDistance applies a separate
 * formula on the same radius.
 */
package org.quavilia.taxi42.common.location;

public class LocationHelper {

    private static final double EARTH_RADIUS = 6371210.0D;

    public static int getDistanceMeters(Location lStart, Location lEnd) {
        return (int) Math.round(getDistance(lStart.getLat(), lStart.getLon(), lEnd.getLat(), lEnd.getLon()));
    }

    public static int getDistanceMetersFlat(Location lStart, Location lEnd) {
        // The Euclidean distance in degrees is multiplied by a fixed factor k. For example, a
        // latitude-only difference of 0.001 gives 0.001 × 111134.86 ≈ 111.13, which rounds to 111.
        double k = 111.134861111 * 1000;
        double distDegrees = Math.sqrt(Math.pow(lStart.getLat() - lEnd.getLat(), 2) + Math.pow(lStart.getLon() - lEnd.getLon(), 2));
        return (int) Math.round(distDegrees * k);
    }

    public static int getDistanceMeters(double lat1, double lng1, double lat2, double lng2) {
        return (int) Math.round(getDistance(lat1, lng1, lat2, lng2));
    }

    public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
        double la1 = lat1 * Math.PI / 180;
        double la2 = lat2 * Math.PI / 180;
        double lo1 = lng1 * Math.PI / 180;
        double lo2 = lng2 * Math.PI / 180;

        // Uses the spherical law of cosines: the central angle in radians times the radius. For
        // identical or almost identical points, rounding can push the acos argument just past 1,
        // which gives NaN, and the method returns that as 0.
        double s = Math.acos(Math.sin(la1) * Math.sin(la2) + Math.cos(la1) * Math.cos(la2) * Math.cos(lo2 - lo1)) * EARTH_RADIUS;
        return Double.isNaN(s) ? 0D : s;
    }

    public static double getHaversineDistance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = degreesToRadians(lat2 - lat1);
        double dLon = degreesToRadians(lng2 - lng1);

        double lat1Rad = degreesToRadians(lat1);
        double lat2Rad = degreesToRadians(lat2);

        double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.sin(dLon/2) * Math.sin(dLon/2) * Math.cos(lat1Rad) * Math.cos(lat2Rad);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));

        return EARTH_RADIUS * c;
    }

    private static double degreesToRadians(double degrees) {
        return degrees * Math.PI / 180;
    }

    public static void main(String[] args) {
        Location l1 = new Location(57.000001, 47.000001);
        Location l2 = new Location(57.000009, 47.000003);
        System.out.println("Distance: " + LocationHelper.getDistanceMeters(l1.getLat(), l1.getLon(), l2.getLat(), l2.getLon()));
        System.out.println("Distance2: " + LocationHelper.getHaversineDistance(l1.getLat(), l1.getLon(), l2.getLat(), l2.getLon()));
    }

    public static boolean coordinatesValid(double lat, double lng) {
        // A zero or negative latitude or longitude yields false.
        return lat > 0.00 && lng > 0.00;
    }
}
