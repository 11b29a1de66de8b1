/*
 * Extends Location with a driver id, an optional car id, speed, course and a timestamp dt, and
 * narrows coordinate validity by age. hasValidCoordinates accepts a fix only when the base check
 * passes and the fix is younger than validityPeriod seconds, measured from dt against
 * System.currentTimeMillis. For that reason dt has to be epoch milliseconds.
 */
package org.quavilia.taxi42.common;

import org.quavilia.taxi42.common.location.Location;

public class DriverLocation extends Location {

    private int id;
    private int carId;
    private double speed;
    private double course;
    private long dt;
    /**
     * Given in seconds, since hasValidCoordinates multiplies it by 1000. It is the only field with
     * no setter.
     */
    private final int validityPeriod;

    /**
     * This form sets carId to 0.
     */
    public DriverLocation(double lat, double lon, int id, double speed, double course, long dt, int validityPeriod) {
        super(lat, lon);
        this.id = id;
        this.carId = 0;
        this.speed = speed;
        this.course = course;
        this.dt = dt;
        this.validityPeriod = validityPeriod;
    }

    public DriverLocation(double lat, double lon, int id, int carId, double speed, double course, long dt, int validityPeriod) {
        super(lat, lon);
        this.id = id;
        this.carId = carId;
        this.speed = speed;
        this.course = course;
        this.dt = dt;
        this.validityPeriod = validityPeriod;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double val) {
        this.speed = val;
    }

    public double getCourse() {
        return course;
    }

    public void setCourse(double val) {
        this.course = val;
    }

    public long getDt() {
        return dt;
    }

    public void setDt(long val) {
        this.dt = val;
    }

    public int getCarId() {
        return carId;
    }

    public void setCarId(int carId) {
        this.carId = carId;
    }

    public int getValidityPeriod() {
        return validityPeriod;
    }
    
    @Override
    public boolean hasValidCoordinates() {
        // Example: validityPeriod 60 gives 60000 ms, so a fix 59 s old passes and one 60 s or
        // older fails. The 1000L literal makes the product a long, so it cannot overflow int. A dt
        // in the future gives a negative age and passes.
        return super.hasValidCoordinates() && ( (System.currentTimeMillis() - dt) < (validityPeriod*1000L) );
    }
}
