package org.quavilia.taxi42.common;

/**
 * A distance in metres and how it was found: along the roads or in a straight line.
 */
public class Distance {

    public enum TYPE {
        ROUTE,
        DIRECT
    }

    private final int length;
    private final TYPE type;

    public Distance(int length, TYPE type) {
        this.length = length;
        this.type = type;
    }

    public int getLength() {
        return length;
    }

    public TYPE getType() {
        return type;
    }
}
