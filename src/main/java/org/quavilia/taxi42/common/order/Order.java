/*
 * Holds one order's data in final fields that only the constructor sets, and exposes them through
 * getters. Two checks are derived rather than stored: isLocked reads lockDispatcher, and
 * hasValidCoordinates defers to the start address. Because there are no setters, any change to an
 * order means building a new Order.
 */
package org.quavilia.taxi42.common.order;

import org.quavilia.taxi42.common.address.Address;

public class Order {

    private final int id;
    private final long creationDateTime;

    private final OrderOnTimeState orderOnTimeState;
    private final long onTime;
    private final boolean intercity;
    private final boolean autoAccept;
    private final boolean distributed;

    private final String lockDispatcher;
    private final int reserveDrvId;

    private final Address startAddress;

    private final int clientOverprice;
    private final int dynamicOverprice;
    private final int routeDistance;
    private final int routePrice;

    private final boolean needChair;
    private final boolean needGoodCar;
    private final boolean taximeter;


    /**
     * The parameters do not follow field order: reserveDrvId comes after routePrice, not after
     * lockDispatcher. Many neighbouring parameters share a type, such as five ints in a row, three
     * booleans after onTime and three trailing booleans. A swapped positional argument therefore
     * still compiles and silently lands in the wrong field.
     */
    public Order(int id, long creationDateTime, OrderOnTimeState orderOnTimeState, long onTime, boolean intercity, boolean autoAccept, boolean distributed, String lockDispatcher, Address startAddress, int clientOverprice, int dynamicOverprice, int routeDistance, int routePrice, int reserveDrvId, boolean needChair, boolean needGoodCar, boolean taximeter) {
        this.id = id;
        this.creationDateTime = creationDateTime;
        this.orderOnTimeState = orderOnTimeState;
        this.onTime = onTime;
        this.intercity = intercity;
        this.autoAccept = autoAccept;
        this.distributed = distributed;
        this.lockDispatcher = lockDispatcher;
        this.startAddress = startAddress;
        this.clientOverprice = clientOverprice;
        this.dynamicOverprice = dynamicOverprice;
        this.routeDistance = routeDistance;
        this.routePrice = routePrice;
        this.reserveDrvId = reserveDrvId;
        this.needChair = needChair;
        this.needGoodCar = needGoodCar;
        this.taximeter = taximeter;
    }

    public int getId() {
        return id;
    }

    public long getCreationDateTime() {
        return creationDateTime;
    }

    public boolean isIntercity() {
        return intercity;
    }

    public boolean isAutoAccept() {
        return autoAccept;
    }

    public boolean isDistributed() {
        return distributed;
    }

    public String getLockDispatcher() {
        return lockDispatcher;
    }

    /**
     * A null dispatcher string and an empty one both mean unlocked. Any other value, even
     * whitespace, means locked.
     */
    public boolean isLocked() {
        return this.lockDispatcher != null && !this.lockDispatcher.isEmpty();
    }

    public Address getStartAddress() {
        return startAddress;
    }

    public OrderOnTimeState getOrderOnTimeState() {
        return orderOnTimeState;
    }

    public long getOnTime() {
        return onTime;
    }

    /**
     * Delegates to the start address, so an order built with a null startAddress throws
     * NullPointerException here.
     */
    public boolean hasValidCoordinates() {
        return startAddress.hasValidCoordinates();
    }

    public int getClientOverprice() {
        return clientOverprice;
    }

    public int getDynamicOverprice() {
        return dynamicOverprice;
    }

    public int getRouteDistance() {
        return routeDistance;
    }

    public int getRoutePrice() {
        return routePrice;
    }

    public int getReserveDrvId() {
        return reserveDrvId;
    }

    public boolean isNeedChair() {
        return needChair;
    }

    /**
     * This boolean getter has no "is" prefix, unlike the others, so callers must write
     * needGoodCar().
     */
    public boolean needGoodCar() {
        return needGoodCar;
    }

    public boolean isTaximeter() {
        return taximeter;
    }
}
