/*
 * Stand-in for the MPAndroidChart library (served by no registry here): only the classes and
 * members that CargoRatingActivity calls. It holds the chart data and draws plain bars, no more.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.BarEntry;

/**
 * Turns the value of a bar into its label. The last argument (the view port in the library) is
 * not used by this stand-in.
 */
public interface IValueFormatter {

    String getFormattedValue(float value, BarEntry entry, int dataSetIndex, Object viewPortHandler);
}
