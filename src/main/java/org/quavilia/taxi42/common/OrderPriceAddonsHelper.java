/*
 * Static helper that checks which price addons an order holds and prices them, using one of two
 * suppliers chosen by the isLightOrder flag. One of the init overloads must run before any pricing
 * or catalog lookup, because every such call goes through get, which throws IllegalStateException
 * when the chosen supplier slot is null. Prices and the addon catalog come from the
 * OrderPriceAddonsInfo the supplier returns, looked up by service id and addon id. Checks on
 * caller-supplied lists match by id, skip null elements and need no init.
 */
package org.quavilia.taxi42.common;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class OrderPriceAddonsHelper {

    /**
     * Static slots shared by all callers: the two-argument init gives light and cargo orders
     * separate catalogs and price tables, while the one-argument init points both slots at the
     * same supplier.
     */
    private static OrderPriceAddonsInfoSupplier lightOrderPriceAddonsInfoSupplier;
    private static OrderPriceAddonsInfoSupplier cargoOrderPriceAddonsInfoSupplier;

    public static void init(OrderPriceAddonsInfoSupplier orderPriceAddonsInfoSupplier) {
        OrderPriceAddonsHelper.lightOrderPriceAddonsInfoSupplier = orderPriceAddonsInfoSupplier;
        OrderPriceAddonsHelper.cargoOrderPriceAddonsInfoSupplier = orderPriceAddonsInfoSupplier;
    }

    public static void init(
            OrderPriceAddonsInfoSupplier lightOrderPriceAddonsInfoSupplier,
            OrderPriceAddonsInfoSupplier cargoOrderPriceAddonsInfoSupplier
    ) {
        OrderPriceAddonsHelper.lightOrderPriceAddonsInfoSupplier = lightOrderPriceAddonsInfoSupplier;
        OrderPriceAddonsHelper.cargoOrderPriceAddonsInfoSupplier = cargoOrderPriceAddonsInfoSupplier;
    }

    /**
     * Linear scan by id; a null iterable or no match gives false, and null elements are skipped
     * rather than dereferenced.
     */
    public static boolean included(Iterable<OrderPriceAddon> orderPriceAddons, int orderPriceAddonId) {
        if (orderPriceAddons == null) {
            return false;
        }
        for (OrderPriceAddon orderPriceAddon : orderPriceAddons) {
            if (orderPriceAddon != null && orderPriceAddon.getId() == orderPriceAddonId) {
                return true;
            }
        }
        return false;
    }

    public static boolean priorityCarIncluded(Iterable<OrderPriceAddon> orderPriceAddons) {
        return included(orderPriceAddons, OrderPriceAddon.PRIORITY_CAR);
    }

    public static boolean foreignCarIncluded(Iterable<OrderPriceAddon> orderPriceAddons) {
        return included(orderPriceAddons, OrderPriceAddon.NEW_FOREIGN_CAR_ID);
    }

    /**
     * True as soon as any non-null addon reports isDenyAutoAccept; a null iterable gives false.
     */
    public static boolean denyAutoAccept(Iterable<OrderPriceAddon> orderPriceAddons) {
        if (orderPriceAddons == null) {
            return false;
        }
        for (OrderPriceAddon orderPriceAddon : orderPriceAddons) {
            if (orderPriceAddon != null && orderPriceAddon.isDenyAutoAccept()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the first PRIORITY_CAR entry is priced; a null list or a list without one returns 0
     * without touching the supplier.
     */
    public static int getPriorityCarAddonPrice(
            Iterable<OrderPriceAddon> orderPriceAddons,
            int serviceId,
            boolean isLightOrder
    ) {
        if (orderPriceAddons == null) {
            return 0;
        }
        for (OrderPriceAddon orderPriceAddon : orderPriceAddons) {
            if (orderPriceAddon != null && orderPriceAddon.getId() == OrderPriceAddon.PRIORITY_CAR) {
                // Only this line needs init; if the service has no price for the addon, the info
                // object returns 0.
                return get(isLightOrder).getOrderPriceAddonsInfo().getOrderPriceAddonPrice(serviceId, orderPriceAddon.getId());
            }
        }
        return 0;
    }

    /**
     * Id-array variant of the priority-car check, with null and empty both giving false.
     */
    public static boolean priorityCarIncluded(int[] orderPriceAddonIds) {
        if (orderPriceAddonIds == null || orderPriceAddonIds.length == 0) {
            return false;
        }
        for (int orderPriceAddonId : orderPriceAddonIds) {
            if (orderPriceAddonId == OrderPriceAddon.PRIORITY_CAR) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first non-null element with the id, or null when there is none or the iterable
     * is null.
     */
    public static OrderPriceAddon findOrderPriceAddon(Iterable<? extends OrderPriceAddon> orderPriceAddons, int orderPriceAddonId) {
        if (orderPriceAddons == null) {
            return null;
        }
        for (OrderPriceAddon orderPriceAddon : orderPriceAddons) {
            if (orderPriceAddon != null && orderPriceAddon.getId() == orderPriceAddonId) {
                return orderPriceAddon;
            }
        }
        return null;
    }

    /**
     * The addon must be non-null because its id is read directly; an unpriced addon gives 0, so 0
     * cannot tell free from absent.
     */
    public static int getOrderPriceAddonPrice(OrderPriceAddon orderPriceAddon, int serviceId, boolean isLightOrder) {
        return get(isLightOrder).getOrderPriceAddonsInfo().getOrderPriceAddonPrice(serviceId, orderPriceAddon.getId());
    }

    public static boolean orderPriceAddonHasPrice(OrderPriceAddon orderPriceAddon, int serviceId, boolean isLightOrder) {
        return get(isLightOrder).getOrderPriceAddonsInfo().hasOrderPriceAddonPrice(serviceId, orderPriceAddon.getId());
    }

    /**
     * Goes through the per-service list, so an id counts only if it is both in the catalog and
     * priced for the service; an empty catalog makes the list null and the result false.
     */
    public static boolean orderPriceAddonHasPrice(int orderPriceAddonId, int serviceId, boolean isLightOrder) {
        return findOrderPriceAddon(getServiceOrderPriceAddons(serviceId, isLightOrder), orderPriceAddonId) != null;
    }

    /**
     * Builds a fresh list pairing each catalog addon that has a price for the service with that
     * price, in catalog order; an empty catalog gives null, while a catalog with no priced addon
     * gives an empty list.
     */
    public static List<ServiceOrderPriceAddon> getServiceOrderPriceAddons(int serviceId, boolean isLightOrder) {
        OrderPriceAddonsInfo orderPriceAddonsInfo = get(isLightOrder).getOrderPriceAddonsInfo();
        List<OrderPriceAddon> orderPriceAddons = orderPriceAddonsInfo.getOrderPriceAddons();
        if (orderPriceAddons == null || orderPriceAddons.isEmpty()) {
            return null;
        }
        List<ServiceOrderPriceAddon> result = new ArrayList<>();
        for (OrderPriceAddon orderPriceAddon : orderPriceAddons) {
            if (!orderPriceAddonsInfo.hasOrderPriceAddonPrice(serviceId, orderPriceAddon.getId())) {
                continue;
            }
            result.add(new ServiceOrderPriceAddon(orderPriceAddon, serviceId, getOrderPriceAddonPrice(orderPriceAddon, serviceId, isLightOrder)));
        }
        return result;
    }

    /**
     * Checks only the slot the flag selects, so a light-only caller works even when the cargo slot
     * was never set.
     */
    private static void checkInited(boolean isLightOrder) {
        OrderPriceAddonsInfoSupplier supplier = isLightOrder ? lightOrderPriceAddonsInfoSupplier : cargoOrderPriceAddonsInfoSupplier;
        if (supplier == null) {
            throw new IllegalStateException("No order price addon supplier. Not inited?");
        }
    }

    /**
     * Sums prices, with null or unpriced addons adding 0 and duplicates counted each time: addons
     * priced 50 and 30 plus one unpriced give 80. A null or empty list returns 0 before any
     * supplier access.
     */
    public static int getOrderPriceAddonsTotal(List<OrderPriceAddon> orderPriceAddons, int serviceId, boolean isLightOrder) {
        int total = 0;
        if (orderPriceAddons == null || orderPriceAddons.isEmpty()) {
            return 0;
        }
        for (OrderPriceAddon orderPriceAddon : orderPriceAddons) {
            total += (orderPriceAddon != null && orderPriceAddonHasPrice(orderPriceAddon, serviceId, isLightOrder) ? getOrderPriceAddonPrice(orderPriceAddon, serviceId, isLightOrder) : 0);
        }
        return total;
    }

    /**
     * Same sum for raw ids: {7, 7} with id 7 priced 20 gives 40. An empty array returns 0 before
     * get, so it works without init.
     */
    public static int getOrderPriceAddonsTotal(int[] orderPriceAddonIds, int serviceId, boolean isLightOrder) {
        if (orderPriceAddonIds == null || orderPriceAddonIds.length == 0) {
            return 0;
        }
        OrderPriceAddonsInfo orderPriceAddonsInfo = get(isLightOrder).getOrderPriceAddonsInfo();
        int total = 0;
        for (int orderPriceAddonId : orderPriceAddonIds) {
            if (orderPriceAddonsInfo.hasOrderPriceAddonPrice(serviceId, orderPriceAddonId)) {
                total += orderPriceAddonsInfo.getOrderPriceAddonPrice(serviceId, orderPriceAddonId);
            }
        }
        return total;
    }

    /**
     * Scans the whole catalog and dereferences each element, so catalog entries must be non-null;
     * an unknown id gives null.
     */
    public static OrderPriceAddon getOrderPriceAddon(int id, boolean isLightOrder) {
        for (OrderPriceAddon next : get(isLightOrder).getOrderPriceAddonsInfo().getOrderPriceAddons()) {
            if (next.getId() == id) {
                return next;
            }
        }
        return null;
    }

    /**
     * A LinkedHashSet drops duplicate ids but keeps first-seen order, and unknown ids stay as null
     * entries: {3, 1, 3, 9} with 9 unknown gives [addon 3, addon 1, null]. A null or empty array
     * gives null.
     */
    public static List<OrderPriceAddon> getOrderPriceAddons(int[] ids, boolean isLightOrder) {
        if (ids == null || ids.length == 0) {
            return null;
        }
        Set<Integer> idSet = new LinkedHashSet<Integer>();
        for (int id : ids) {
            idSet.add(id);
        }
        List<OrderPriceAddon> result = new ArrayList<OrderPriceAddon>();
        for (Integer id : idSet) {
            result.add(getOrderPriceAddon(id, isLightOrder));
        }
        return result;
    }

    /**
     * False both for an unknown id and for an addon that is not driver-editable.
     */
    public static boolean isOrderPriceAddonDriverEditable(int id, boolean isLightOrder) {
        OrderPriceAddon orderPriceAddon = getOrderPriceAddon(id, isLightOrder);
        return orderPriceAddon != null && orderPriceAddon.isDriverEditable();
    }

    /**
     * Returns whatever list the info object hands out; OrderPriceAddonsInfo gives an unmodifiable
     * view.
     */
    public static List<OrderPriceAddon> getOrderPriceAddonsRef(boolean isLightOrder) {
        return get(isLightOrder).getOrderPriceAddonsInfo().getOrderPriceAddons();
    }

    /**
     * Takes a comma-separated id list with optional spaces around the commas, such as "3, 1,4".
     * Integer.parseInt throws NumberFormatException on any non-numeric token, including one left
     * by leading or trailing spaces. Repeated ids collapse to their first occurrence.
     */
    public static List<OrderPriceAddon> parsePriceAddons(String priceAddons, int serviceId, boolean isLightOrder) {
        Set<Integer> addonIds = new LinkedHashSet<Integer>();
        if (priceAddons != null && !priceAddons.isEmpty()) {
            String[] split = priceAddons.split("\\s*,\\s*");
            for (String s : split) {
                addonIds.add(Integer.parseInt(s));
            }
        }
        // FOREIGN_CAR_ID is swapped for NEW_FOREIGN_CAR_ID, which goes to the end of the set's
        // order unless it was already present. Input listing FOREIGN_CAR_ID and then id 5 yields
        // 5, then NEW_FOREIGN_CAR_ID.
        if (addonIds.contains(OrderPriceAddon.FOREIGN_CAR_ID)) {
            addonIds.add(OrderPriceAddon.NEW_FOREIGN_CAR_ID);
            addonIds.remove(OrderPriceAddon.FOREIGN_CAR_ID);
        }
        // No ids give null, but ids that are all unknown to the catalog are dropped below and give
        // an empty list.
        if (addonIds.isEmpty()) {
            return null;
        }
        List<OrderPriceAddon> orderPriceAddons = new ArrayList<>();
        for (Integer addonId : addonIds) {
            OrderPriceAddon orderPriceAddon = OrderPriceAddonsHelper.getOrderPriceAddon(addonId, isLightOrder);
            if (orderPriceAddon != null) {
                orderPriceAddons.add(orderPriceAddon);
            }
        }
        return orderPriceAddons;
    }

    /**
     * Validates the selected slot first, so callers never receive a null supplier.
     */
    private static OrderPriceAddonsInfoSupplier get(boolean isLightOrder) {
        checkInited(isLightOrder);
        if (isLightOrder) {
            return lightOrderPriceAddonsInfoSupplier;
        }
        return cargoOrderPriceAddonsInfoSupplier;
    }
}
