// Part of a small stand-in for MPAndroidChart written for this project (the real library isn't served here).
package com.github.mikephil.charting.utils;

/** Maps values to pixels: the visible x window and the y range onto the content area. */
public class Transformer {
    private final ViewPortHandler mViewPortHandler;
    private double mXMin, mXSpan = 1, mYMin, mYSpan = 1;

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    public void setRanges(double xMin, double xMax, double yMin, double yMax) {
        mXMin = xMin;
        mXSpan = xMax > xMin ? xMax - xMin : 1;
        mYMin = yMin;
        mYSpan = yMax > yMin ? yMax - yMin : 1;
    }

    public float pixelX(double x) {
        return (float) (mViewPortHandler.contentLeft() + (x - mXMin) / mXSpan * mViewPortHandler.contentWidth());
    }

    public float pixelY(double y) {
        return (float) (mViewPortHandler.contentBottom() - (y - mYMin) / mYSpan * mViewPortHandler.contentHeight());
    }
}
