package org.quavilia.taxi42.common;

import java.util.Date;

/**
 * A period of reduced commission that a driver may buy. A bought period has its end time; one
 * without a start time begins when it is bought.
 */
public class DriverComissionPeriod {

    private final int id;
    private final String name;
    private final Date startDt;
    private final Date endDt;
    private final int hoursCount;
    private final double comission;
    private final int cost;

    public DriverComissionPeriod(int id, int serviceId, String name, Date startDt, Date endDt, int hoursCount, double comission, int cost) {
        this.id = id;
        this.name = name;
        this.startDt = startDt;
        this.endDt = endDt;
        this.hoursCount = hoursCount;
        this.comission = comission;
        this.cost = cost;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Date getStartDt() {
        return startDt;
    }

    public Date getEndDt() {
        return endDt;
    }

    public int getHoursCount() {
        return hoursCount;
    }

    /**
     * The commission as a fraction, 0.05 for 5%.
     */
    public double getComission() {
        return comission;
    }

    public int getCost() {
        return cost;
    }

    public boolean hasStartDateTime() {
        return startDt != null;
    }

    public boolean isBought() {
        return endDt != null;
    }
}
