/*
 * Holds a driver's rating and money figures, set once in the constructor and read back through
 * getters without any computation.
 */
package org.quavilia.taxi42.common.cargo.rating;

public class DriverRatingInfo {
    private final int priority;
    private final int rating;
    private final int bestRating;
    private final int averageRating;
    private final int previousRating;
    private final int rejectsRating;
    private final int money;
    private final int previousMoney;
    private final int averageDays;

    /**
     * The parameter order differs from the field order: rejectsRating is the last argument, after
     * averageDays, so callers must pass it in that position and not next to previousRating.
     */
    public DriverRatingInfo(int priority, int rating, int bestRating, int averageRating, int previousRating, int money, int previousMoney, int averageDays, int rejectsRating) {
        this.priority = priority;
        this.rating = rating;
        this.bestRating = bestRating;
        this.averageRating = averageRating;
        this.previousRating = previousRating;
        this.money = money;
        this.previousMoney = previousMoney;
        this.averageDays = averageDays;
        this.rejectsRating = rejectsRating;
    }

    public int getPriority() {
        return priority;
    }

    public int getRating() {
        return rating;
    }

    public int getBestRating() {
        return bestRating;
    }

    public int getAverageRating() {
        return averageRating;
    }

    public int getPreviousRating() {
        return previousRating;
    }

    public int getRejectsRating() {
        return rejectsRating;
    }

    public int getMoney() {
        return money;
    }

    public int getPreviousMoney() {
        return previousMoney;
    }

    public int getAverageDays() {
        return averageDays;
    }
}
