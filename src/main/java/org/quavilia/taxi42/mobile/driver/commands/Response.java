package org.quavilia.taxi42.mobile.driver.commands;

import org.quavilia.taxi42.common.RangeCoefficientSet;
import org.quavilia.taxi42.common.TaximeterParams;
import org.quavilia.taxi42.mobile.driver.DriverState;

/**
 * The outcome of one command: the driver state, tariff and range coefficients the reply carried,
 * or the exception that ended the command. Commander fills the fields; subclasses add the
 * command's own payload.
 */
public class Response {
	protected DriverState driverState;
	protected TaximeterParams taximeterParams;
	protected RangeCoefficientSet rangeCoefficientsSet;
	protected Throwable exception;

	public DriverState getDriverState() {
		return driverState;
	}

	public boolean hasState() {
		return driverState != null;
	}

	public Throwable getException() {
		return exception;
	}

	public boolean hasException() {
		return exception != null;
	}
}
