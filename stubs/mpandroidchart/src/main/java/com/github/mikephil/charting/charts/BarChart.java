// Part of a small stand-in for MPAndroidChart written for this project (the real library isn't served here).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.Entry;

public class BarChart extends Chart<BarData> {

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected float getXPadding() {
        // The x range always gets half a bar of room on each side here, while the library adds
        // that room only when fit-bars is turned on.
        return mData.getBarWidth() / 2;
    }

    @Override
    protected void drawData(Canvas c) {
        float half = mData.getBarWidth() / 2;
        float baseY = mTransformer.pixelY(getBaseY());
        mPaint.setStyle(Paint.Style.FILL);
        for (BarDataSet set : mData.getDataSets()) {
            mPaint.setColor(set.getColor());
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float top = mTransformer.pixelY(e.getY());
                c.drawRect(mTransformer.pixelX(e.getX() - half), Math.min(top, baseY),
                        mTransformer.pixelX(e.getX() + half), Math.max(top, baseY), mPaint);
            }
        }
    }
}
