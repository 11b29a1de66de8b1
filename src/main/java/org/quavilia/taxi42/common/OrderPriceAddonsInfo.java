/*
 * Holds an addon catalog and a price table keyed first by service id and then by addon id. Every
 * public method first throws IllegalStateException when the catalog is null, even the price
 * queries that never read it. A price counts as present only when the service map exists and holds
 * a non-null value for the addon.
 */
package org.quavilia.taxi42.common;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class OrderPriceAddonsInfo {

    private final List<OrderPriceAddon> orderPriceAddons;
    /**
     * Assumed non-null: it is dereferenced without a check, so a null table fails with
     * NullPointerException on the first price query.
     */
    private final Map<Integer, Map<Integer, Integer>> prices;

    public OrderPriceAddonsInfo(List<OrderPriceAddon> orderPriceAddons, Map<Integer, Map<Integer, Integer>> prices) {
        this.orderPriceAddons = orderPriceAddons;
        this.prices = prices;
    }

    public List<OrderPriceAddon> getOrderPriceAddons() {
        checkInited();
        return orderPriceAddons == null ? null : Collections.unmodifiableList(orderPriceAddons);
    }

    public int getOrderPriceAddonPrice(int serviceId, int priceAddonId) {
        checkInited();
        if (!hasOrderPriceAddonPrice(serviceId, priceAddonId)) {
            return 0;
        }
        // The has-check above guarantees both lookups hit a non-null value, so unboxing the
        // Integer cannot fail here.
        return prices.get(serviceId).get(priceAddonId);
    }

    public boolean hasOrderPriceAddonPrice(int serviceId, int priceAddonId) {
        checkInited();
        final Map<Integer, Integer> priceMap = prices.get(serviceId);
        return priceMap != null && !priceMap.isEmpty() && priceMap.containsKey(priceAddonId) && priceMap.get(priceAddonId) != null;
    }

    private void checkInited() {
        if (orderPriceAddons == null) {
            throw new IllegalStateException("Empty order price addons list. Not inited?");
        }
    }
}
