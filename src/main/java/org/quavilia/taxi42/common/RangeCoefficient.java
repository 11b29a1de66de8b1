/*
 * Pairs a half-open integer range with a float coefficient and gives it value semantics through
 * equals and hashCode; fields are set only by the constructor.
 */
package org.quavilia.taxi42.common;

public class RangeCoefficient {

    private int start;
    private int end;
    private float coefficient;

    public RangeCoefficient(int start, int end, float coefficient) {
        this.start = start;
        this.end = end;
        this.coefficient = coefficient;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public float getCoefficient() {
        return coefficient;
    }

    /**
     * Start is inclusive and end exclusive: range 1 to 4 matches 1, 2 and 3 but not 4, and a range
     * with end not above start matches nothing.
     */
    public boolean testRangeItem(int number) {
        return number >= start && number < end;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RangeCoefficient that = (RangeCoefficient) o;

        if (getStart() != that.getStart()) return false;
        if (getEnd() != that.getEnd()) return false;
        // Float.compare treats NaN as equal to itself and 0.0 as different from -0.0, unlike ==.
        return Float.compare(that.getCoefficient(), getCoefficient()) == 0;
    }

    @Override
    public int hashCode() {
        int result = getStart();
        result = 31 * result + getEnd();
        // Both zero coefficients hash to 0 because != sees them as numerically equal; equals still
        // tells them apart, which is allowed since unequal objects may share a hash.
        result = 31 * result + (getCoefficient() != +0.0f ? Float.floatToIntBits(getCoefficient()) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "RangeCoefficient{" +
               "start=" + start +
               ", end=" + end +
               ", coefficient=" + coefficient +
               '}';
    }
}
