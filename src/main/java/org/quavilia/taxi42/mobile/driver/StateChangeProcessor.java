package org.quavilia.taxi42.mobile.driver;

/**
 * Reacts to a driver state change. Either state may be null: the first state has no previous
 * one, and a cleared state has no current one.
 */
public interface StateChangeProcessor {

	void processStateChange(DriverState previousState, DriverState currentState);
}
