package org.quavilia.taxi42.common;

/**
 * Hands the current addon catalogue and prices to OrderPriceAddonsHelper.
 */
public interface OrderPriceAddonsInfoSupplier {

    OrderPriceAddonsInfo getOrderPriceAddonsInfo();
}
