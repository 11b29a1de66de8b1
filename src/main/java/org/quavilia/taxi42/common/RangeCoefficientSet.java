/*
 * Picks a coefficient for a seat count from a fixed, non-empty set of ranges, falling back to 1
 * when no range matches. The constructor rejects a null or empty set, so the stored set is always
 * present. Equality and hashing delegate to the wrapped set.
 */
package org.quavilia.taxi42.common;

import java.util.Collections;
import java.util.Set;

public class RangeCoefficientSet {

    private Set<RangeCoefficient> rangeCoefficients;

    public RangeCoefficientSet(Set<RangeCoefficient> rangeCoefficients) {
        if (rangeCoefficients == null || rangeCoefficients.isEmpty()) {
            throw new IllegalArgumentException("Range coefficients must be not null and not empty");
        }

        // The unmodifiable wrapper blocks changes through this class, but it is a view, so later
        // changes to the caller's set still show through.
        this.rangeCoefficients = Collections.unmodifiableSet(rangeCoefficients);
    }

    public Set<RangeCoefficient> getRangeCoefficients() {
        return rangeCoefficients;
    }

    /**
     * Returns the coefficient of the first range containing seatCount in the set's iteration
     * order, so with overlapping ranges the result depends on that order. With ranges 1 to 4 and 4
     * to 8, seat count 4 falls in the second range, and 8 falls in neither and gives 1.
     */
    public float getCoefficient(int seatCount) {
        if (rangeCoefficients != null && !rangeCoefficients.isEmpty()) {
            for (RangeCoefficient rangeCoefficient : rangeCoefficients) {
                if (rangeCoefficient.testRangeItem(seatCount)) {
                    return rangeCoefficient.getCoefficient();
                }
            }
        }
        return 1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RangeCoefficientSet that = (RangeCoefficientSet) o;

        // Set equality ignores order, so two instances match when they hold equal ranges
        // regardless of insertion order.
        return getRangeCoefficients() != null ?
               getRangeCoefficients().equals(that.getRangeCoefficients()) :
               that.getRangeCoefficients() == null;
    }

    @Override
    public int hashCode() {
        return getRangeCoefficients() != null ? getRangeCoefficients().hashCode() : 0;
    }

    @Override
    public String toString() {
        return "RangeCoefficientSet{" +
               "rangeCoefficients=" + rangeCoefficients +
               '}';
    }
}
