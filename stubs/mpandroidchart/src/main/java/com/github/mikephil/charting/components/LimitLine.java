// Part of a small stand-in for MPAndroidChart written for this project (the real library isn't served here).
package com.github.mikephil.charting.components;

import android.graphics.Color;

/** A horizontal line at a value of its axis, with a label above its right end. */
public class LimitLine {
    private final float mLimit;
    private final String mLabel;

    public LimitLine(float limit, String label) {
        mLimit = limit;
        mLabel = label;
    }

    public float getLimit() { return mLimit; }
    public String getLabel() { return mLabel; }
    /**
     * Fixed here; MPAndroidChart allows setLineColor.
     */
    public int getLineColor() { return Color.rgb(237, 91, 91); }
}
