// Part of a small stand-in for MPAndroidChart written for this project (the real library isn't served here).
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An axis: its range (from the data unless axisMinimum/axisMaximum are set), the values where its
 * grid lines and labels go, and how labels are drawn. Line widths are given in dp, kept in pixels.
 */
public abstract class AxisBase extends ComponentBase {
    private boolean mDrawGridLines = true;
    private boolean mDrawAxisLine = true;
    private boolean mDrawLabels = true;
    private float mAxisLineWidth = Utils.convertDpToPixel(1f);
    private int mAxisLineColor = Color.GRAY;
    private boolean mGranularityEnabled;
    /**
     * Fixed at 1, which is MPAndroidChart's default there too, but it has no setGranularity here
     * to change it.
     */
    private final float mGranularity = 1f;
    private int mLabelCount = 6;
    private boolean mForceLabels;
    private boolean mCenterAxisLabels;
    private boolean mCustomMin, mCustomMax;
    private float mAxisMinimum, mAxisMaximum;
    private ValueFormatter mValueFormatter;
    private final List<LimitLine> mLimitLines = new ArrayList<>();
    private double[] mEntries = new double[0];
    private double mInterval = 1;

    public void setDrawGridLines(boolean enabled) { mDrawGridLines = enabled; }
    public boolean isDrawGridLinesEnabled() { return mDrawGridLines; }
    public void setDrawAxisLine(boolean enabled) { mDrawAxisLine = enabled; }
    public boolean isDrawAxisLineEnabled() { return mDrawAxisLine; }
    public void setDrawLabels(boolean enabled) { mDrawLabels = enabled; }
    public boolean isDrawLabelsEnabled() { return mDrawLabels; }
    public float getAxisLineWidth() { return mAxisLineWidth; }
    public void setAxisLineWidth(float widthDp) { mAxisLineWidth = Utils.convertDpToPixel(widthDp); }
    public int getAxisLineColor() { return mAxisLineColor; }
    public void setAxisLineColor(int color) { mAxisLineColor = color; }
    /** Keeps the label interval at 1 or more. */
    public void setGranularityEnabled(boolean enabled) { mGranularityEnabled = enabled; }
    /** With force, exactly count labels spread evenly from the range's start to its end. */
    public void setLabelCount(int count, boolean force) {
        mLabelCount = Math.max(2, Math.min(25, count));
        mForceLabels = force;
    }
    /** Labels go halfway between grid lines. */
    public void setCenterAxisLabels(boolean enabled) { mCenterAxisLabels = enabled; }
    public float getAxisMinimum() { return mAxisMinimum; }
    public void setAxisMinimum(float min) { mCustomMin = true; mAxisMinimum = min; }
    public float getAxisMaximum() { return mAxisMaximum; }
    public void setAxisMaximum(float max) { mCustomMax = true; mAxisMaximum = max; }
    /**
     * Null until set here, unlike MPAndroidChart, which returns a default formatter.
     */
    public ValueFormatter getValueFormatter() { return mValueFormatter; }
    public void setValueFormatter(ValueFormatter formatter) { mValueFormatter = formatter; }
    public void addLimitLine(LimitLine line) { mLimitLines.add(line); }
    public List<LimitLine> getLimitLines() { return mLimitLines; }
    public void removeAllLimitLines() { mLimitLines.clear(); }

    /** Sets the range from the data's, widened by space (a fraction of it) where not set by hand. */
    public void computeRange(float dataMin, float dataMax, float space) {
        float range = dataMax - dataMin;
        if (range == 0f) {
            // A flat range widens by half of max(1, |value|) each way (value 3, no bounds set: 1.5
            // to 4.5); MPAndroidChart widens it by 1 each way.
            range = Math.max(1f, Math.abs(dataMax));
            space = Math.max(space, 0.5f);
        }
        if (!mCustomMin) mAxisMinimum = dataMin - range * space;
        if (!mCustomMax) mAxisMaximum = dataMax + range * space;
        if (mAxisMaximum <= mAxisMinimum) {
            if (mCustomMax && !mCustomMin) mAxisMinimum = mAxisMaximum - range;
            else mAxisMaximum = mAxisMinimum + range;
        }
    }

    /** Computes the grid values inside [min, max]: a round interval, or labelCount forced ones. */
    public void computeEntries(double min, double max) {
        double range = max - min;
        if (!(range > 0)) {
            mEntries = new double[0];
            return;
        }
        if (mForceLabels) {
            mInterval = range / (mLabelCount - 1);
            mEntries = new double[mLabelCount];
            for (int i = 0; i < mLabelCount; i++) mEntries[i] = min + i * mInterval;
            return;
        }
        double raw = range / mLabelCount;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double digit = raw / magnitude;
        mInterval = (digit <= 1 ? 1 : digit <= 2 ? 2 : digit <= 5 ? 5 : 10) * magnitude;
        if (mGranularityEnabled && mInterval < mGranularity) mInterval = mGranularity;
        double first = Math.ceil(min / mInterval) * mInterval;
        if (mCenterAxisLabels) first -= mInterval;
        int count = Math.min(200, (int) Math.floor((max - first) / mInterval + 1e-6) + 1);
        mEntries = new double[Math.max(0, count)];
        for (int i = 0; i < mEntries.length; i++) mEntries[i] = first + i * mInterval;
    }

    /** Values where grid lines are drawn (from the last computeEntries). */
    public double[] getEntries() { return mEntries; }

    /** Where the label of grid value i goes: the grid value, or halfway to the next when centred. */
    public double getLabelValue(int i) {
        return mEntries[i] + (mCenterAxisLabels ? mInterval / 2 : 0);
    }

    /** A label's text: through the ValueFormatter if one is set, else the number. */
    public String getFormattedLabel(double value) {
        if (mValueFormatter != null) return mValueFormatter.getAxisLabel((float) value, this);
        int digits = mInterval >= 1 ? 0 : (int) Math.ceil(-Math.log10(mInterval));
        return String.format(Locale.getDefault(), "%." + digits + "f", value + 0.0);
    }
}
