package com.pelnevik.alturario.chart;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.pelnevik.alturario.R;

/**
 * Chart marker: shows the touched entry's value in the layout's tvContent, centred above the
 * point. Whole values (cm) are shown without decimals, others (knots) with one.
 */
public class RioMarkerView extends MarkerView {

    private TextView tvContent;

    public RioMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        tvContent = (TextView) findViewById(R.id.tvContent);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        float value = e.getY();
        // Values equal to their int show as whole cm: 186f gives "186". Others get one decimal:
        // 12.35f gives "12.4", or "12,4" in a comma locale.
        if (value == (int) value)
            tvContent.setText(String.valueOf((int) value));
        else
            tvContent.setText(String.format("%.1f", value));
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Moves the marker left by half its width and up by its full height, so it sits centred
        // above the point.
        return new MPPointF(-(getWidth() / 2f), -getHeight());
    }
}
