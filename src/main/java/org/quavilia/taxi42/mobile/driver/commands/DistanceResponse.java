package org.quavilia.taxi42.mobile.driver.commands;

import org.quavilia.taxi42.common.Distance;

/**
 * The distance back from the order's end, asked for before the order is completed.
 */
public class DistanceResponse extends Response {
	protected Distance distance;

	public Distance getDistance() {
		return distance;
	}
}
