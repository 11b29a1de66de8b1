/*
 * Stand-in for the MPAndroidChart library (served by no registry here): only the classes and
 * members that CargoRatingActivity calls. It holds the chart data and draws plain bars, no more.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;

/**
 * A bar chart view: each entry of the data set is a bar at its x, as high as its y, in the colour
 * of the same index. The x axis range and the left axis range place the bars; without a range the
 * data's own extent is used.
 */
public class BarChart extends View {

    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDescription(String description) {
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getDataSet().getEntries().isEmpty()) {
            return;
        }
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMax = 0;
        for (BarEntry e : data.getDataSet().getEntries()) {
            xMin = Math.min(xMin, e.getX() - data.getBarWidth() / 2);
            xMax = Math.max(xMax, e.getX() + data.getBarWidth() / 2);
            yMax = Math.max(yMax, e.getY());
        }
        xMin = xAxis.hasAxisMinimum() ? xAxis.getAxisMinimum() : xMin;
        xMax = xAxis.hasAxisMaximum() ? xAxis.getAxisMaximum() : xMax;
        float yMin = axisLeft.hasAxisMinimum() ? axisLeft.getAxisMinimum() : 0;
        yMax = axisLeft.hasAxisMaximum() ? axisLeft.getAxisMaximum() : yMax;
        if (xMax <= xMin || yMax <= yMin) {
            return;
        }
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float bottom = getPaddingTop() + height;
        int[] colors = data.getDataSet().getColors();
        int i = 0;
        for (BarEntry e : data.getDataSet().getEntries()) {
            float left = getPaddingLeft() + (e.getX() - data.getBarWidth() / 2 - xMin) / (xMax - xMin) * width;
            float right = left + data.getBarWidth() / (xMax - xMin) * width;
            float top = bottom - (Math.min(e.getY(), yMax) - yMin) / (yMax - yMin) * height;
            paint.setColor(colors.length == 0 ? 0xFFFFFFFF : colors[i % colors.length]);
            canvas.drawRect(left, top, right, bottom, paint);
            i++;
        }
    }
}
