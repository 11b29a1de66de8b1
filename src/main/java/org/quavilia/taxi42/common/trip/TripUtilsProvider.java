/*
 * Holds one shared pricing instance per order kind, created once at class load: light orders use
 * BaseTripUtils, all others CargoTripUtils with its own ensureFeed rule and longer arrive time.
 */
package org.quavilia.taxi42.common.trip;

public class TripUtilsProvider {
    public static final long ARRIVE_TIME_LIGHT = 600_000L;
    public static final long ARRIVE_TIME_CARGO = 1_200_000L;

    private static final BaseTripUtils lightTripUtils = new BaseTripUtils(ARRIVE_TIME_LIGHT);
    private static final BaseTripUtils cargoTripUtils = new CargoTripUtils(ARRIVE_TIME_CARGO);
    
    public static BaseTripUtils light() {
        return lightTripUtils;
    }
    
    public static BaseTripUtils cargo() {
        return cargoTripUtils;
    }
    
    public static BaseTripUtils get(boolean isLightOrder) {
        return isLightOrder ? light() : cargo();
    }
}
