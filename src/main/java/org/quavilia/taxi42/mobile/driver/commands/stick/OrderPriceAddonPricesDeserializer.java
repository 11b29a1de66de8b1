package org.quavilia.taxi42.mobile.driver.commands.stick;

import java.util.LinkedHashMap;
import java.util.Map;

import org.quavilia.taxi42.common.Message;
import org.quavilia.taxi42.common.serialization.stick.BaseDeserializer;

/**
 * Reads one service's addon prices, "addonId$price#addonId$price", as addon id to price. As a
 * collection, "serviceId=...|serviceId=...", it gives the prices keyed by service id.
 */
public class OrderPriceAddonPricesDeserializer extends BaseDeserializer<Map<Integer, Integer>> {

	@Override
	public Map<Integer, Integer> fromMessage(Message om) {
		if (om == null) {
			return null;
		}
		Map<Integer, Integer> prices = new LinkedHashMap<>();
		for (Map.Entry<String, String> price : om.getProperties().entrySet()) {
			prices.put(Integer.parseInt(price.getKey()), Integer.parseInt(price.getValue()));
		}
		return prices;
	}
}
