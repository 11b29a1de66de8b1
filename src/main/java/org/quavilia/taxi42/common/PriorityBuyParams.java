package org.quavilia.taxi42.common;

/**
 * The priority a driver may buy with bonuses: for how many days, at what price, and from when.
 */
public class PriorityBuyParams {

    private final int days;
    private final int price;
    private final String priority;
    private final String starts;

    public PriorityBuyParams(int days, int price, String priority, String starts) {
        this.days = days;
        this.price = price;
        this.priority = priority;
        this.starts = starts;
    }

    public int getDays() {
        return days;
    }

    public int getPrice() {
        return price;
    }

    public String getPriority() {
        return priority;
    }

    public String getStarts() {
        return starts;
    }
}
