package org.quavilia.taxi42.common.cargo.rating;

/**
 * A rating level: a rating at or above borderValue reaches the level called name.
 */
public class RatingLevelInfo {

    private final String name;
    private final int borderValue;

    public RatingLevelInfo(String name, int borderValue) {
        this.name = name;
        this.borderValue = borderValue;
    }

    public String getName() {
        return name;
    }

    public int getBorderValue() {
        return borderValue;
    }
}
