/*
 * Stand-in for the MPAndroidChart library (served by no registry here): only the classes and
 * members that CargoRatingActivity calls. It holds the chart data and draws plain bars, no more.
 */
package com.github.mikephil.charting.components;

/**
 * A labelled horizontal line at one value of an axis.
 */
public class LimitLine {

    public enum LimitLabelPosition {
        LEFT_TOP, RIGHT_TOP
    }

    private final float limit;
    private final String label;
    private LimitLabelPosition labelPosition = LimitLabelPosition.RIGHT_TOP;
    private int textColor = 0xFF000000;
    private float textSize = 10f;

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    public void setLabelPosition(LimitLabelPosition position) {
        this.labelPosition = position;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setTextSize(float size) {
        this.textSize = size;
    }
}
