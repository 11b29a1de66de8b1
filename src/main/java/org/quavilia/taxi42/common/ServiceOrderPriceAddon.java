/*
 * Builds a new addon by copying an existing one's id, name, and driver, client and auto-accept
 * flags, then adds that addon's price in one service.
 */
package org.quavilia.taxi42.common;

/**
 * An addon with its price in one service.
 */
public class ServiceOrderPriceAddon extends OrderPriceAddon {

    private final int price;

    public ServiceOrderPriceAddon(OrderPriceAddon addon, int serviceId, int price) {
        super(addon.getId(), addon.getName(), addon.isDriverEditable(), addon.isClientEditable(), addon.isDenyAutoAccept());
        this.price = price;
    }

    public int getPrice() {
        return price;
    }
}
