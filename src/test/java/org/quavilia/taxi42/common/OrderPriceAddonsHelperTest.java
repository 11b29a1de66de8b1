/*
 * Exercises the static state of OrderPriceAddonsHelper. The @Before method installs a light
 * catalogue and a cargo catalogue through init, and each test reads totals, priced addon lists and
 * price checks from them, with the boolean argument choosing light (true) or cargo (false). A
 * later init inside a test replaces the catalogues only for the rest of that test, because @Before
 * runs again before the next one.
 */
package org.quavilia.taxi42.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class OrderPriceAddonsHelperTest {

    private static final OrderPriceAddon LUGGAGE = new OrderPriceAddon(3, "Багаж", true, true, false);
    private static final OrderPriceAddon CHILD_SEAT = new OrderPriceAddon(5, "Детское кресло", false, true, true);
    private static final OrderPriceAddon PRIORITY = new OrderPriceAddon(9, "Приоритет", false, true, false);

    private OrderPriceAddonsInfoSupplier light;

    @Before
    public void catalogues() {
        // Service 1 prices luggage 40 and priority 25; the child seat has a null price there.
        // Service 2 prices nothing.
        Map<Integer, Integer> service1 = new HashMap<>();
        service1.put(3, 40);
        service1.put(9, 25);
        // A null price counts as unpriced: the child seat is left out of totals and lists, and
        // orderPriceAddonHasPrice reports false for it.
        service1.put(5, null);
        Map<Integer, Map<Integer, Integer>> prices = new HashMap<>();
        prices.put(1, service1);
        prices.put(2, new HashMap<>());
        OrderPriceAddonsInfo lightInfo = new OrderPriceAddonsInfo(Arrays.asList(LUGGAGE, CHILD_SEAT, PRIORITY), prices);
        // Kept as a field so that a test can run init again with the light catalogue alone.
        light = () -> lightInfo;
        OrderPriceAddonsInfo cargoInfo = new OrderPriceAddonsInfo(
                Collections.singletonList(new OrderPriceAddon(20, "Грузчики", true, true, false)),
                Collections.singletonMap(1, Collections.singletonMap(20, 500)));
        OrderPriceAddonsHelper.init(light, () -> cargoInfo);
    }

    @Test
    public void totalsChargeEachOccurrenceOfAPricedAddon() {
        // Each occurrence is charged: id 9 twice gives 25 + 25 and id 3 adds 40, while 5 has a
        // null price and 7 is not in the catalogue, so both add nothing, for 90 in all. Service 2
        // prices nothing, so its total is 0.
        assertEquals(25 + 25 + 40, OrderPriceAddonsHelper.getOrderPriceAddonsTotal(new int[]{9, 9, 3, 5, 7}, 1, true));
        assertEquals(0, OrderPriceAddonsHelper.getOrderPriceAddonsTotal(new int[]{9, 3}, 2, true));
        // The list form sums the same way, 40 + 25, with the child seat adding nothing.
        assertEquals(40 + 25, OrderPriceAddonsHelper.getOrderPriceAddonsTotal(Arrays.asList(LUGGAGE, CHILD_SEAT, PRIORITY), 1, true));
    }

    @Test
    public void serviceAddonsAreThePricedOnesInCatalogueOrder() {
        // Only the priced addons come back, in catalogue order: luggage, then priority, with the
        // child seat dropped.
        List<ServiceOrderPriceAddon> addons = OrderPriceAddonsHelper.getServiceOrderPriceAddons(1, true);
        assertEquals(2, addons.size());
        assertEquals(3, addons.get(0).getId());
        assertEquals(40, addons.get(0).getPrice());
        assertTrue(addons.get(0).isDriverEditable());
        assertEquals(9, addons.get(1).getId());
        assertEquals(25, addons.get(1).getPrice());
        assertTrue(OrderPriceAddonsHelper.orderPriceAddonHasPrice(9, 1, true));
        assertFalse(OrderPriceAddonsHelper.orderPriceAddonHasPrice(5, 1, true));

        assertTrue(OrderPriceAddonsHelper.getServiceOrderPriceAddons(2, true).isEmpty());
        OrderPriceAddonsInfo empty = new OrderPriceAddonsInfo(Collections.emptyList(), Collections.emptyMap());
        OrderPriceAddonsHelper.init(() -> empty);
        // After init with an empty catalogue, a service with no price map gives null, whereas
        // service 2, which has an empty map, gave an empty list above.
        assertNull(OrderPriceAddonsHelper.getServiceOrderPriceAddons(1, true));
    }

    @Test
    public void lightAndCargoReadTheirOwnCatalogueAndNeedInit() {
        // The flag picks the catalogue: in cargo, id 20 costs 500 and id 3 is unknown; in light,
        // 20 is unknown and 3 costs 40.
        assertEquals(500, OrderPriceAddonsHelper.getOrderPriceAddonsTotal(new int[]{20, 3}, 1, false));
        assertEquals(40, OrderPriceAddonsHelper.getOrderPriceAddonsTotal(new int[]{20, 3}, 1, true));

        OrderPriceAddonsHelper.init(light, null);
        assertEquals(40, OrderPriceAddonsHelper.getOrderPriceAddonsTotal(new int[]{3}, 1, true));
        // Asking for cargo with no cargo supplier installed throws IllegalStateException, and so
        // does a catalogue whose list and map are both null.
        assertThrows(IllegalStateException.class, () -> OrderPriceAddonsHelper.getOrderPriceAddonsTotal(new int[]{3}, 1, false));
        OrderPriceAddonsHelper.init(() -> new OrderPriceAddonsInfo(null, null));
        assertThrows(IllegalStateException.class, () -> OrderPriceAddonsHelper.getServiceOrderPriceAddons(1, true));
    }
}
