/*
 * A mutable record of one order's counters: the taximeter advances it with the add methods or
 * overwrites fields with the setters, then serializes it. orderId is fixed at construction, and
 * every other field can change.
 */
package org.quavilia.taxi42.mobile.driver.taximeter;

/**
 * The taximeter's counters for one order, stored as JSON after every tick. Times are server-clock
 * seconds (0 means unset), distance is in metres, wait in seconds and speed in m/s; lat/lon are
 * the last position counted.
 */
public class TripInfo {
    private int orderId;
    private int sitTime;
    private int standStartTime;
    private int time;
    private float speed;
    private double lat;
    private double lon;
    private int distance;
    private int wait;

    public TripInfo(int orderId, int sitTime, int standStartTime, int time, float speed, double lat, double lon, int distance, int wait) {
        this.orderId = orderId;
        this.sitTime = sitTime;
        this.standStartTime = standStartTime;
        this.time = time;
        this.speed = speed;
        this.lat = lat;
        this.lon = lon;
        this.distance = distance;
        this.wait = wait;
    }

    public int getOrderId() {
        return orderId;
    }

    /**
     * Zero is the unset marker for the sit time, so a real time of 0 would read as missing.
     */
    public boolean hasSitTime() {
        return sitTime != 0;
    }

    public void setSitTime(int sitTime) {
        this.sitTime = sitTime;
    }

    /**
     * Zero is the unset marker here too, so a stand start of 0 reads as no stand in progress.
     */
    public boolean hasStartStandTime() {
        return standStartTime != 0;
    }

    public int getStandStartTime() {
        return standStartTime;
    }

    public void setStandStartTime(int standStartTime) {
        this.standStartTime = standStartTime;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public int getDistance() {
        return distance;
    }

    /**
     * Overwrites the whole total, unlike addDistance, which adds to it.
     */
    public void setDistance(int distance) {
        this.distance = distance;
    }

    /**
     * Adds to the metres already counted instead of replacing them; a distance of 1200 plus 35
     * gives 1235.
     */
    public void addDistance(int distance) {
        this.distance += distance;
    }

    public int getWait() {
        return wait;
    }

    public void setWait(int wait) {
        this.wait = wait;
    }

    /**
     * Adds seconds on top of the current wait, where setWait replaces it; a wait of 60 followed by
     * addWait(15) gives 75.
     */
    public void addWait(int wait) {
        this.wait += wait;
    }
}
