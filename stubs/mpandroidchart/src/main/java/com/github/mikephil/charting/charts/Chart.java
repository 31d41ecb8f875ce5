// Part of a small stand-in for MPAndroidChart written for this project (the real library isn't served here).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/**
 * A chart with an x axis at the bottom, left and right y axes, a description and a legend.
 * zoom() narrows the visible x window (kept at its left edge), moveViewToX() sets its left edge,
 * a horizontal drag pans it, and a tap selects the nearest entry (marker and highlight line).
 */
public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {
    protected T mData;
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final Transformer mTransformer = new Transformer(mViewPortHandler);
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private Description mDescription = new Description();
    private XAxisRenderer mXAxisRenderer = new XAxisRenderer(mViewPortHandler, mXAxis, mTransformer);
    private String mNoDataText = "No chart data available.";
    private MarkerView mMarker;
    private boolean mDrawMarkers = true;
    private Highlight mHighlight;
    private Entry mHighlightEntry;
    private float mExtraBottomOffset;
    private float mZoomX = 1f;
    private double mRequestedStartX = Double.NaN;
    private double mVisibleMin, mVisibleSpan;
    private float mDownX, mDownY, mLastX;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public T getData() { return mData; }

    public void setData(T data) {
        mData = data;
        mHighlight = null;
        mHighlightEntry = null;
        invalidate();
    }

    public void setNoDataText(String text) { mNoDataText = text; invalidate(); }
    public XAxis getXAxis() { return mXAxis; }
    public YAxis getAxisLeft() { return mAxisLeft; }
    public YAxis getAxisRight() { return mAxisRight; }
    public Legend getLegend() { return mLegend; }
    public Description getDescription() { return mDescription; }
    public void setDescription(Description description) { mDescription = description; invalidate(); }
    public void setMarker(MarkerView marker) { mMarker = marker; }
    public void setDrawMarkers(boolean enabled) { mDrawMarkers = enabled; }
    /** The grid background is only drawn when turned on, which nothing here does: kept only. */
    public void setGridBackgroundColor(int color) { }
    public float getExtraBottomOffset() { return mExtraBottomOffset; }
    public void setExtraBottomOffset(float offsetDp) { mExtraBottomOffset = Utils.convertDpToPixel(offsetDp); }
    public void setXAxisRenderer(XAxisRenderer renderer) { mXAxisRenderer = renderer; }
    public ViewPortHandler getViewPortHandler() { return mViewPortHandler; }
    /**
     * The dependency is ignored and one transformer, built from the left axis range, serves both
     * axes, whereas the library returns a separate transformer for the right axis.
     */
    public Transformer getTransformer(YAxis.AxisDependency which) { return mTransformer; }

    /** Shows the whole x range again. */
    public void fitScreen() {
        mZoomX = 1f;
        mRequestedStartX = Double.NaN;
        invalidate();
    }

    /** Multiplies the x zoom (y is not zoomed); the window keeps its left edge. */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        // The pivot x, y is ignored, while the library zooms around that point.
        mZoomX = Math.max(1f, mZoomX * scaleX);
        invalidate();
    }

    /** Puts xValue at the left edge of the visible window, as far as the data allows. */
    public void moveViewToX(float xValue) {
        mRequestedStartX = xValue;
        invalidate();
    }

    /** Offsets are always computed from the axes, legend and extra bottom offset. */
    public void resetViewPortOffsets() { invalidate(); }

    /** Draws the data sets' lines or bars inside the content area (clipped to it). */
    protected abstract void drawData(Canvas c);

    /** Room added on both sides of the data's x range (half a bar for bar charts). */
    protected float getXPadding() { return 0f; }

    protected static float dp(float value) { return Utils.convertDpToPixel(value); }

    /** Where fills and bars start: 0 when in range, else the nearest end of the y axis. */
    protected float getBaseY() {
        return Math.max(mAxisLeft.getAxisMinimum(), Math.min(0f, mAxisLeft.getAxisMaximum()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float[] b = mData == null ? null : mData.getBounds();
        if (b == null) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setTextSize(dp(12f));
            mPaint.setColor(Color.rgb(247, 189, 51));
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        float pad = getXPadding();
        mXAxis.computeRange(b[0] - pad, b[1] + pad, 0f);
        mAxisLeft.computeRange(b[2], b[3], 0.1f);
        mAxisRight.computeRange(b[2], b[3], 0.1f);
        mVisibleSpan = (mXAxis.getAxisMaximum() - mXAxis.getAxisMinimum()) / mZoomX;
        mVisibleMin = clampStart(Double.isNaN(mRequestedStartX) ? mXAxis.getAxisMinimum() : mRequestedStartX);
        mXAxis.computeEntries(mVisibleMin, mVisibleMin + mVisibleSpan);
        mAxisLeft.computeEntries(mAxisLeft.getAxisMinimum(), mAxisLeft.getAxisMaximum());
        mAxisRight.computeEntries(mAxisRight.getAxisMinimum(), mAxisRight.getAxisMaximum());

        float gap = dp(5f);
        float bottom = gap + mExtraBottomOffset;
        if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) bottom += textHeight(mXAxis.getTextSize());
        if (mLegend.isEnabled()) bottom += Math.max(mLegend.getFormSize(), textHeight(mLegend.getTextSize())) + gap;
        mViewPortHandler.setContent(Math.max(dp(15f), yLabelsWidth(mAxisLeft)), dp(15f),
                getWidth() - Math.max(dp(15f), yLabelsWidth(mAxisRight)), getHeight() - Math.max(dp(15f), bottom));
        mTransformer.setRanges(mVisibleMin, mVisibleMin + mVisibleSpan,
                mAxisLeft.getAxisMinimum(), mAxisLeft.getAxisMaximum());
        RectF r = mViewPortHandler.getContentRect();

        drawGridLines(canvas, r);
        int saved = canvas.save();
        canvas.clipRect(r);
        drawData(canvas);
        drawHighlightLine(canvas, r);
        canvas.restoreToCount(saved);
        drawLimitLines(canvas, r, mAxisLeft);
        drawLimitLines(canvas, r, mAxisRight);
        drawValues(canvas, r);
        drawAxisLine(canvas, mXAxis, r.left, r.bottom, r.right, r.bottom);
        drawAxisLine(canvas, mAxisLeft, r.left, r.top, r.left, r.bottom);
        drawAxisLine(canvas, mAxisRight, r.right, r.top, r.right, r.bottom);
        drawYLabels(canvas, r, mAxisLeft, true);
        drawYLabels(canvas, r, mAxisRight, false);
        mXAxisRenderer.renderAxisLabels(canvas);
        drawDescription(canvas, r);
        drawLegend(canvas);
        float markerX = mHighlightEntry == null ? 0f : mTransformer.pixelX(mHighlightEntry.getX());
        if (mDrawMarkers && mMarker != null && mHighlight != null && markerX >= r.left && markerX <= r.right) {
            mMarker.refreshContent(mHighlightEntry, mHighlight);
            mMarker.draw(canvas, markerX, mTransformer.pixelY(mHighlightEntry.getY()));
        }
    }

    /** Keeps the visible x window inside the x axis range. */
    private double clampStart(double start) {
        return Math.max(mXAxis.getAxisMinimum(), Math.min(start, mXAxis.getAxisMaximum() - mVisibleSpan));
    }

    private float textHeight(float size) {
        mPaint.setTextSize(size);
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    private float yLabelsWidth(YAxis axis) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) return 0f;
        mPaint.setTextSize(axis.getTextSize());
        float width = 0f;
        for (int i = 0; i < axis.getEntries().length; i++) {
            width = Math.max(width, mPaint.measureText(axis.getFormattedLabel(axis.getLabelValue(i))));
        }
        return width + 2 * dp(5f);
    }

    private void strokePaint(int color, float width) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(color);
        mPaint.setStrokeWidth(width);
    }

    private void textPaint(int color, float size, Paint.Align align) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(color);
        mPaint.setTextSize(size);
        mPaint.setTextAlign(align);
    }

    private void drawGridLines(Canvas c, RectF r) {
        strokePaint(Color.GRAY, dp(1f) / 2);
        if (mXAxis.isEnabled() && mXAxis.isDrawGridLinesEnabled()) {
            for (double v : mXAxis.getEntries()) {
                float x = mTransformer.pixelX(v);
                if (x >= r.left && x <= r.right) c.drawLine(x, r.top, x, r.bottom, mPaint);
            }
        }
        for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight}) {
            if (!axis.isEnabled() || !axis.isDrawGridLinesEnabled()) continue;
            for (double v : axis.getEntries()) {
                float y = mTransformer.pixelY(v);
                if (y >= r.top && y <= r.bottom) c.drawLine(r.left, y, r.right, y, mPaint);
            }
        }
    }

    private void drawAxisLine(Canvas c, AxisBase axis, float x0, float y0, float x1, float y1) {
        if (!axis.isEnabled() || !axis.isDrawAxisLineEnabled()) return;
        strokePaint(axis.getAxisLineColor(), axis.getAxisLineWidth());
        c.drawLine(x0, y0, x1, y1, mPaint);
    }

    private void drawYLabels(Canvas c, RectF r, YAxis axis, boolean left) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) return;
        textPaint(axis.getTextColor(), axis.getTextSize(), left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        float x = left ? r.left - dp(5f) : r.right + dp(5f);
        for (int i = 0; i < axis.getEntries().length; i++) {
            double v = axis.getLabelValue(i);
            float y = mTransformer.pixelY(v);
            if (y < r.top - 1 || y > r.bottom + 1) continue;
            c.drawText(axis.getFormattedLabel(v), x, y - (fm.ascent + fm.descent) / 2, mPaint);
        }
    }

    private void drawLimitLines(Canvas c, RectF r, YAxis axis) {
        if (!axis.isEnabled()) return;
        for (LimitLine line : axis.getLimitLines()) {
            float y = mTransformer.pixelY(line.getLimit());
            if (y < r.top || y > r.bottom) continue;
            strokePaint(line.getLineColor(), dp(2f));
            c.drawLine(r.left, y, r.right, y, mPaint);
            textPaint(line.getLineColor(), dp(12f), Paint.Align.RIGHT);
            c.drawText(line.getLabel(), r.right - dp(4f), y - dp(4f), mPaint);
        }
    }

    /** Each entry's value above it, unless there are too many entries in view to read them. */
    private void drawValues(Canvas c, RectF r) {
        if (mData.getEntryCount() >= 100 * mZoomX) return;
        // Values are drawn for every set here, while the library skips sets whose value drawing is
        // turned off.
        for (DataSet<? extends Entry> set : mData.getDataSets()) {
            textPaint(set.getValueTextColor(), set.getValueTextSize(), Paint.Align.CENTER);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = mTransformer.pixelX(e.getX());
                if (x < r.left || x > r.right) continue;
                c.drawText(set.formatValue(e.getY()), x, mTransformer.pixelY(e.getY()) - dp(6f), mPaint);
            }
        }
    }

    private void drawDescription(Canvas c, RectF r) {
        String text = mDescription.getText();
        if (!mDescription.isEnabled() || text == null || text.isEmpty()) return;
        textPaint(mDescription.getTextColor(), mDescription.getTextSize(), Paint.Align.RIGHT);
        c.drawText(text, r.right - dp(5f), r.bottom - dp(5f), mPaint);
    }

    private void drawLegend(Canvas c) {
        if (!mLegend.isEnabled()) return;
        float form = mLegend.getFormSize();
        textPaint(mLegend.getTextColor(), mLegend.getTextSize(), Paint.Align.LEFT);
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        float centerY = getHeight() - dp(5f) - Math.max(form, fm.descent - fm.ascent) / 2;
        float x = dp(5f);
        for (DataSet<? extends Entry> set : mData.getDataSets()) {
            mPaint.setColor(set.getColor());
            if (mLegend.getForm() == Legend.LegendForm.CIRCLE) {
                c.drawCircle(x + form / 2, centerY, form / 2, mPaint);
            } else {
                c.drawRect(x, centerY - form / 2, x + form, centerY + form / 2, mPaint);
            }
            x += form + dp(4f);
            String label = set.getLabel() == null ? "" : set.getLabel();
            mPaint.setColor(mLegend.getTextColor());
            c.drawText(label, x, centerY - (fm.ascent + fm.descent) / 2, mPaint);
            x += mPaint.measureText(label) + dp(10f);
        }
    }

    private void drawHighlightLine(Canvas c, RectF r) {
        if (mHighlight == null) return;
        DataSet<? extends Entry> set = mData.getDataSets().get(mHighlight.getDataSetIndex());
        // Bar sets get no highlight here, whereas the library redraws the highlighted bar. For
        // line sets only the vertical line is drawn, while the library also draws a horizontal
        // highlight line by default.
        if (!(set instanceof LineDataSet) || !((LineDataSet) set).isVerticalHighlightIndicatorEnabled()) return;
        float x = mTransformer.pixelX(mHighlightEntry.getX());
        strokePaint(((LineDataSet) set).getHighLightColor(), dp(1f));
        c.drawLine(x, r.top, x, r.bottom, mPaint);
    }

    /**
     * A mostly horizontal drag pans a zoomed chart (and keeps the parent from taking the gesture);
     * a tap selects the nearest entry, or clears it when tapped again.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData == null) return super.onTouchEvent(event);
        float x = event.getX();
        // Only a one-finger horizontal pan and a tap are handled here, whereas the library's touch
        // listener also zooms on pinch and double tap and keeps panning after a fling.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = event.getY();
                mLastX = x;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mZoomX > 1f && Math.abs(x - mDownX) > Math.abs(event.getY() - mDownY)) {
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    mVisibleMin = clampStart(mVisibleMin - (x - mLastX) / mViewPortHandler.contentWidth() * mVisibleSpan);
                    mRequestedStartX = mVisibleMin;
                    invalidate();
                }
                mLastX = x;
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(x - mDownX) < dp(8f)) highlightNearest(x);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void highlightNearest(float x) {
        Entry best = null;
        int bestSet = -1;
        float bestDistance = Float.MAX_VALUE;
        List<? extends DataSet<? extends Entry>> sets = mData.getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            if (!sets.get(s).isHighlightEnabled()) continue;
            for (int i = 0; i < sets.get(s).getEntryCount(); i++) {
                Entry e = sets.get(s).getEntryForIndex(i);
                float distance = Math.abs(mTransformer.pixelX(e.getX()) - x);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = e;
                    bestSet = s;
                }
            }
        }
        boolean again = best != null && best == mHighlightEntry;
        mHighlightEntry = again ? null : best;
        mHighlight = again || best == null ? null : new Highlight(best.getX(), best.getY(), bestSet);
        invalidate();
    }
}
