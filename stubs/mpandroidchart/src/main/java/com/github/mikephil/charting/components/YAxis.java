// Part of a small stand-in for MPAndroidChart written for this project (the real library isn't served here).
package com.github.mikephil.charting.components;

/** The left or right value axis; labels are drawn outside the content area. */
public class YAxis extends AxisBase {
    public enum YAxisLabelPosition { OUTSIDE_CHART }

    /** Every data set here belongs to the left axis; the right axis mirrors its range. */
    public enum AxisDependency { LEFT }

    private YAxisLabelPosition mPosition = YAxisLabelPosition.OUTSIDE_CHART;

    public void setPosition(YAxisLabelPosition position) { mPosition = position; }
}
