package org.quavilia.taxi42.mobile.driver.taximeter;

/**
 * How standing time is counted: AUTO from the speed, MANUAL between the driver's start and stop.
 */
public enum TripStandMode {
    AUTO,
    MANUAL
}
