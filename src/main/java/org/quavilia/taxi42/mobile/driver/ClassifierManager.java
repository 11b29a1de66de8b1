package org.quavilia.taxi42.mobile.driver;

import java.util.List;
import java.util.Map;

import org.quavilia.taxi42.common.AndroidNavigationMethod;
import org.quavilia.taxi42.common.OrderPriceAddon;
import org.quavilia.taxi42.common.OrderPriceAddonsInfo;
import org.quavilia.taxi42.common.OrderPriceAddonsInfoSupplier;

/**
 * The classifiers loaded at login: price addons with their prices per service, places, driver
 * request reasons, car and cargo types. Any of them may be null when the server sent none.
 */
public class ClassifierManager implements OrderPriceAddonsInfoSupplier {
	private OrderPriceAddonsInfo orderPriceAddonsInfo;
	private Map<Integer, String> places;
	private Map<Integer, String> carTypes;
	private Map<Integer, String> cargoTypes;
	private Map<Integer, String> requests;

	public ClassifierManager(List<OrderPriceAddon> orderPriceAddons, List<AndroidNavigationMethod> navigationMethods,
			Map<Integer, Map<Integer, Integer>> orderPriceAddonsPrices, Map<Integer, String> places,
			Map<Integer, String> carClasses, Map<Integer, String> carTypes, Map<Integer, String> cargoTypes,
			Map<Integer, String> requests) {
		this.orderPriceAddonsInfo = new OrderPriceAddonsInfo(orderPriceAddons, orderPriceAddonsPrices);
		this.places = places;
		this.carTypes = carTypes;
		this.cargoTypes = cargoTypes;
		this.requests = requests;
	}

	@Override
	public OrderPriceAddonsInfo getOrderPriceAddonsInfo() {
		return orderPriceAddonsInfo;
	}

	public Map<Integer, String> getPlaces() {
		return places;
	}

	public Map<Integer, String> getCarTypes() {
		return carTypes;
	}

	public Map<Integer, String> getCargoTypes() {
		return cargoTypes;
	}

	public Map<Integer, String> getRequests() {
		return requests;
	}

	/**
	 * Drops the classifiers before a newer set replaces this manager.
	 */
	public void close() {
		orderPriceAddonsInfo = null;
		places = null;
		carTypes = null;
		cargoTypes = null;
		requests = null;
	}
}
