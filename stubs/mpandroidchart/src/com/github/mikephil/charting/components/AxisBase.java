/*
 * Stand-in for the MPAndroidChart library (served by no registry here): only the classes and
 * members that CargoRatingActivity calls. It holds the chart data and draws plain bars, no more.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * What the x and y axes share: whether they show, their range, their look and their limit lines.
 */
public abstract class AxisBase {

    private boolean enabled = true;
    private boolean drawLabels = true;
    private boolean drawAxisLine = true;
    private boolean drawGridLines = true;
    private boolean drawLimitLinesBehindData;
    private int textColor = 0xFF000000;
    private int axisLineColor = 0xFF808080;
    private Float axisMinimum;
    private Float axisMaximum;
    private IAxisValueFormatter valueFormatter;
    private final List<LimitLine> limitLines = new ArrayList<>();

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setDrawLabels(boolean drawLabels) {
        this.drawLabels = drawLabels;
    }

    public void setDrawAxisLine(boolean drawAxisLine) {
        this.drawAxisLine = drawAxisLine;
    }

    public void setDrawGridLines(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }

    public void setDrawLimitLinesBehindData(boolean behind) {
        this.drawLimitLinesBehindData = behind;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setAxisLineColor(int color) {
        this.axisLineColor = color;
    }

    public void setAxisMinimum(float min) {
        this.axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        this.axisMaximum = max;
    }

    public boolean hasAxisMinimum() {
        return axisMinimum != null;
    }

    public boolean hasAxisMaximum() {
        return axisMaximum != null;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    public void addLimitLine(LimitLine line) {
        limitLines.add(line);
    }
}
