/*
 * Parses server response strings into driver state, reference lists and domain objects, with one
 * method per response kind. Each method takes the raw response string and returns a typed result.
 * parseState yields the DriverState type that StateChangeActionsExecutor.newDriverState consumes.
 * Several results pair with ServerApiSerializer requests, such as time shift and forbidden
 * packages.
 */
package org.quavilia.taxi42.mobile.driver.commands;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quavilia.taxi42.common.AcquiringBinding;
import org.quavilia.taxi42.common.AcquiringPaymentStartInfo;
import org.quavilia.taxi42.common.AndroidNavigationMethod;
import org.quavilia.taxi42.common.Distance;
import org.quavilia.taxi42.common.DistributedCall;
import org.quavilia.taxi42.common.DriverComissionPeriod;
import org.quavilia.taxi42.common.Notification;
import org.quavilia.taxi42.common.OrderPriceAddon;
import org.quavilia.taxi42.common.PriorityBuyParams;
import org.quavilia.taxi42.common.RangeCoefficientSet;
import org.quavilia.taxi42.common.TaximeterParams;
import org.quavilia.taxi42.common.cargo.rating.DriverRatingInfo;
import org.quavilia.taxi42.common.cargo.rating.RatingLevelInfo;
import org.quavilia.taxi42.common.mobile.driver.Agreement;
import org.quavilia.taxi42.common.protocol.TimeShift;
import org.quavilia.taxi42.mobile.driver.DriverState;

public interface ServerResponseDeserializer {

	/**
	 * Returns the DriverState type that the state-change processors compare.
	 */
	DriverState parseState(String response);

	/**
	 * Returns a map from int keys to string values.
	 */
	Map<Integer, String> parseCommonList(String response);

	/**
	 * Returns a set of strings, the same type that serializeForbiddenPackages takes.
	 */
	Set<String> parseForbiddenPackageNames(String response);

	AcquiringPaymentStartInfo parseAcquiringPaymentStartInfo(String response);

	/**
	 * Returns a two-level map of int keys with int values at the inner level.
	 */
	Map<Integer, Map<Integer, Integer>> parseOrderPriceAddonsPrices(String response);

	List<OrderPriceAddon> parseOrderPriceAddons(String response);

	Distance parseDistance(String response);

	List<Notification> parseAnnouncements(String response);

	RangeCoefficientSet parseRangeCoefficientsSet(String response);

	List<DriverComissionPeriod> parseDriverComissionPeriods(String response);

	TaximeterParams parseTaximeterParams(String response);

	PriorityBuyParams parsePriorityBuyParams(String response);

	List<DistributedCall> parseDistributedCalls(String response);

	/**
	 * Returns the type that serializeTimeShiftExchange takes, so a parsed shift can be sent back.
	 */
	TimeShift parseTimeShift(String response);

	List<AndroidNavigationMethod> parseNavigationMethods(String response);

	Agreement parseAgreement(String response);

	List<AcquiringBinding> parseAcquiringBindings(String response);

	List<RatingLevelInfo> parseCargoRatingLevelInfos(String response);

	/**
	 * Returns a single rating info object, while parseCargoRatingLevelInfos returns a list.
	 */
	DriverRatingInfo parseCargoDriverRatingInfo(String response);
}
