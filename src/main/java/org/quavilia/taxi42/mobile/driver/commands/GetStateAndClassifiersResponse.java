/*
 * Extends the common Response with the classifiers read at login: the price addons and their
 * per-service prices, the navigation methods, and id-to-name maps for places, requests, car types,
 * car classes and cargo types. Each getter returns its field as stored, and a field stays null
 * until it is filled.
 */
package org.quavilia.taxi42.mobile.driver.commands;

import java.util.List;
import java.util.Map;

import org.quavilia.taxi42.common.AndroidNavigationMethod;
import org.quavilia.taxi42.common.OrderPriceAddon;

/**
 * The login reply: the driver state and, when the driver can work, the classifiers loaded after
 * it.
 */
public class GetStateAndClassifiersResponse extends Response {
	protected List<OrderPriceAddon> orderPriceAddons;
	/**
	 * Keyed by service id, each inner map going from addon id to price, the shape
	 * OrderPriceAddonsInfo takes alongside the addon list; a service may map to an empty inner
	 * map.
	 */
	protected Map<Integer, Map<Integer, Integer>> orderPriceAddonsPrices;
	protected Map<Integer, String> places;
	protected Map<Integer, String> requests;
	protected List<AndroidNavigationMethod> navigationMethods;
	protected Map<Integer, String> carTypes;
	protected Map<Integer, String> carClasses;
	protected Map<Integer, String> cargoTypes;

	public List<OrderPriceAddon> getOrderPriceAddons() {
		return orderPriceAddons;
	}

	public Map<Integer, Map<Integer, Integer>> getOrderPriceAddonsPrices() {
		return orderPriceAddonsPrices;
	}

	public Map<Integer, String> getPlaces() {
		return places;
	}

	public Map<Integer, String> getRequests() {
		return requests;
	}

	public List<AndroidNavigationMethod> getNavigationMethods() {
		return navigationMethods;
	}

	public Map<Integer, String> getCarTypes() {
		return carTypes;
	}

	public Map<Integer, String> getCarClasses() {
		return carClasses;
	}

	public Map<Integer, String> getCargoTypes() {
		return cargoTypes;
	}
}
