/*
 * Stand-in for the MPAndroidChart library (served by no registry here): only the classes and
 * members that CargoRatingActivity calls. It holds the chart data and draws plain bars, no more.
 */
package com.github.mikephil.charting.components;

import android.graphics.DashPathEffect;

/**
 * One legend line: a label and the form and colour drawn before it.
 */
public class LegendEntry {

    public final String label;
    public final Legend.LegendForm form;
    public final float formSize;
    public final float formLineWidth;
    public final DashPathEffect formLineDashEffect;
    public final int formColor;

    public LegendEntry(String label, Legend.LegendForm form, float formSize, float formLineWidth,
                       DashPathEffect formLineDashEffect, int formColor) {
        this.label = label;
        this.form = form;
        this.formSize = formSize;
        this.formLineWidth = formLineWidth;
        this.formLineDashEffect = formLineDashEffect;
        this.formColor = formColor;
    }
}
