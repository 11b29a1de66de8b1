/*
 * Extends the common Response with two separate payloads, the list of rating levels and the
 * driver's rating figures; each getter returns its field as stored, so either is null if it was
 * never set.
 */
package org.quavilia.taxi42.mobile.driver.commands;

import java.util.List;

import org.quavilia.taxi42.common.cargo.rating.DriverRatingInfo;
import org.quavilia.taxi42.common.cargo.rating.RatingLevelInfo;

/**
 * The cargo rating levels and the driver's own rating figures.
 */
public class CargoRatingResponse extends Response {
	protected List<RatingLevelInfo> ratingLevelInfos;
	protected DriverRatingInfo driverRatingInfo;

	public List<RatingLevelInfo> getRatingLevelInfos() {
		return ratingLevelInfos;
	}

	public DriverRatingInfo getDriverRatingInfo() {
		return driverRatingInfo;
	}
}
