/*
 * Current work status of a driver, held by Driver as its driverState.
 */
package org.quavilia.taxi42.common.driver;

public enum DriverState {
    OFFLINE,
    AVAILABLE,
    SELF_WORK,
    ON_ORDER,
}
