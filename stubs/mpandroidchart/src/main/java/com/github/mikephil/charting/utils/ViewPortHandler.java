// Part of a small stand-in for MPAndroidChart written for this project (the real library isn't served here).
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/** The chart's content area (where data is drawn), in view pixels; the chart sets it on each draw. */
public class ViewPortHandler {
    private final RectF mContent = new RectF();

    public void setContent(float left, float top, float right, float bottom) {
        mContent.set(left, top, Math.max(left + 1, right), Math.max(top + 1, bottom));
    }

    public RectF getContentRect() { return mContent; }
    public float contentLeft() { return mContent.left; }
    public float contentRight() { return mContent.right; }
    public float contentTop() { return mContent.top; }
    public float contentBottom() { return mContent.bottom; }
    public float contentWidth() { return mContent.width(); }
    public float contentHeight() { return mContent.height(); }
}
