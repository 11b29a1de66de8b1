/*
 * Holds a snapshot of one driver: identifiers, call name, position, current state, order view
 * mode, and work attributes such as priority, child chair, intercity ability, car quality,
 * balances and auto-accept distance. Every field is set once in the constructor. Only
 * hasValidCoordinates contains logic, guarding against a missing location before delegating to
 * DriverLocation.
 */
package org.quavilia.taxi42.common.driver;

import org.quavilia.taxi42.common.DriverLocation;

public class Driver {
    private final int id;
    private final int workingId;
    private final int carId;
    private final String callName;
    private final DriverLocation location;
    private final DriverState driverState;
    private final DistributedOrdersViewMode distributedOrdersViewMode;
    private final int priority;
    private final boolean hasChair;
    private final boolean canDoIntercity;
    private final boolean goodCar;
    private final double balance;
    private final int bonusBalance;
    private final int autoAcceptDistance;

    /**
     * No argument is checked. A null location is tolerated by hasValidCoordinates, but getLocation
     * and getDriverState return whatever was passed in.
     */
    public Driver(int id, int workingId, int carId, String callName, DriverLocation location, DriverState driverState, DistributedOrdersViewMode distributedOrdersViewMode, int priority, boolean hasChair, boolean canDoIntercity, boolean goodCar, double balance, int bonusBalance, int autoAcceptDistance) {
        this.id = id;
        this.workingId = workingId;
        this.carId = carId;
        this.callName = callName;
        this.location = location;
        this.driverState = driverState;
        this.distributedOrdersViewMode = distributedOrdersViewMode;
        this.priority = priority;
        this.hasChair = hasChair;
        this.canDoIntercity = canDoIntercity;
        this.goodCar = goodCar;
        this.balance = balance;
        this.bonusBalance = bonusBalance;
        this.autoAcceptDistance = autoAcceptDistance;
    }

    public int getId() {
        return id;
    }
    public DriverLocation getLocation() {
        return location;
    }
    public DriverState getDriverState() {
        return driverState;
    }
    public int getCarId() {
        return carId;
    }
    public String getCallName() {
        return callName;
    }

    public DistributedOrdersViewMode getDistributedOrdersViewMode() {
        return distributedOrdersViewMode;
    }

    /**
     * A missing location counts as invalid instead of throwing, so callers can test this before
     * using getLocation.
     */
    public boolean hasValidCoordinates() {
        return location != null && location.hasValidCoordinates();
    }

    public int getPriority() {
        return priority;
    }

    public boolean hasChair() {
        return hasChair;
    }

    public boolean canDoIntercity() {
        return canDoIntercity;
    }

    public boolean isGoodCar() {
        return goodCar;
    }

    public double getBalance() {
        return balance;
    }

    public int getBonusBalance() {
        return bonusBalance;
    }

    public int getWorkingId() {
        return workingId;
    }

    public int getAutoAcceptDistance() {
        return autoAcceptDistance;
    }
}
