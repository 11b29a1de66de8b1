/*
 * Stand-in for the MPAndroidChart library (served by no registry here): only the classes and
 * members that CargoRatingActivity calls. It holds the chart data and draws plain bars, no more.
 */
package com.github.mikephil.charting.components;

/**
 * A vertical axis of a chart, left or right.
 */
public class YAxis extends AxisBase {
}
