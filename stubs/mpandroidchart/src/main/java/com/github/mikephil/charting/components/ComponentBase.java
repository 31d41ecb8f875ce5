// Part of a small stand-in for MPAndroidChart written for this project (the real library isn't served here).
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.utils.Utils;

/** What axes, description and legend share. Text size is given in dp and kept in pixels. */
public abstract class ComponentBase {
    protected boolean mEnabled = true;
    protected float mTextSize = Utils.convertDpToPixel(10f);
    protected int mTextColor = Color.BLACK;

    public boolean isEnabled() { return mEnabled; }
    public void setEnabled(boolean enabled) { mEnabled = enabled; }
    public float getTextSize() { return mTextSize; }
    /**
     * Not clamped here; MPAndroidChart keeps it within 6 to 24 dp.
     */
    public void setTextSize(float sizeDp) { mTextSize = Utils.convertDpToPixel(sizeDp); }
    public int getTextColor() { return mTextColor; }
    public void setTextColor(int color) { mTextColor = color; }
}
