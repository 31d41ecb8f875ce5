// Part of a small stand-in for MPAndroidChart written for this project (the real library isn't served here).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

public class LineChart extends Chart<LineData> {

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas c) {
        for (LineDataSet set : mData.getDataSets()) {
            int count = set.getEntryCount();
            if (count == 0) continue;
            float[] xs = new float[count];
            float[] ys = new float[count];
            Path line = new Path();
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                xs[i] = mTransformer.pixelX(e.getX());
                ys[i] = mTransformer.pixelY(e.getY());
                if (i == 0) {
                    line.moveTo(xs[i], ys[i]);
                } else if (set.getMode() == LineDataSet.Mode.LINEAR) {
                    line.lineTo(xs[i], ys[i]);
                } else {
                    // Every mode but LINEAR, STEPPED included, gets this midpoint curve here;
                    // MPAndroidChart draws steps for STEPPED.
                    float midX = (xs[i - 1] + xs[i]) / 2;
                    line.cubicTo(midX, ys[i - 1], midX, ys[i], xs[i], ys[i]);
                }
            }
            if (set.isDrawFilledEnabled()) {
                float baseY = mTransformer.pixelY(getBaseY());
                Path fill = new Path(line);
                fill.lineTo(xs[count - 1], baseY);
                fill.lineTo(xs[0], baseY);
                fill.close();
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getFillColor());
                mPaint.setAlpha(set.getFillAlpha());
                c.drawPath(fill, mPaint);
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(set.getColor());
            mPaint.setStrokeWidth(set.getLineWidth());
            c.drawPath(line, mPaint);
            if (set.isDrawCirclesEnabled()) {
                mPaint.setStyle(Paint.Style.FILL);
                for (int i = 0; i < count; i++) {
                    mPaint.setColor(set.getCircleColor());
                    c.drawCircle(xs[i], ys[i], dp(4f), mPaint);
                    mPaint.setColor(set.getCircleHoleColor());
                    c.drawCircle(xs[i], ys[i], dp(2f), mPaint);
                }
            }
        }
    }
}
