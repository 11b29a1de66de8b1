/*
 * Stand-in for the MPAndroidChart library (served by no registry here): only the classes and
 * members that CargoRatingActivity calls. It holds the chart data and draws plain bars, no more.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/**
 * Turns a value on an axis into its label.
 */
public interface IAxisValueFormatter {

    String getFormattedValue(float value, AxisBase axis);

    int getDecimalDigits();
}
