package org.quavilia.taxi42.mobile.driver.commands;

import java.util.List;

import org.quavilia.taxi42.common.DriverComissionPeriod;

/**
 * The commission-free periods the driver can buy or has bought.
 */
public class DriverComissionPeriodsResponse extends Response {
	protected List<DriverComissionPeriod> driverComissionPeriods;

	public List<DriverComissionPeriod> getDriverComissionPeriods() {
		return driverComissionPeriods;
	}
}
