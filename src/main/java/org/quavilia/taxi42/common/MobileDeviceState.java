package org.quavilia.taxi42.common;

/**
 * How the device told the driver of an offered order, reported to the server with the
 * application's order confirmation (mdao).
 */
public enum MobileDeviceState {
    NOTIFIED_WITH_SOUND(1);

    private final int state;

    MobileDeviceState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
