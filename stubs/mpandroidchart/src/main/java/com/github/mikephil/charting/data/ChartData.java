// Part of a small stand-in for MPAndroidChart written for this project (the real library isn't served here).
package com.github.mikephil.charting.data;

import java.util.List;

/** The data sets a chart draws. */
public abstract class ChartData<S extends DataSet<? extends Entry>> {
    private final List<S> mDataSets;

    protected ChartData(List<S> dataSets) {
        mDataSets = dataSets;
    }

    public List<S> getDataSets() { return mDataSets; }

    public int getEntryCount() {
        int count = 0;
        for (S set : mDataSets) count += set.getEntryCount();
        return count;
    }

    /** The lowest y of every entry (Float.MAX_VALUE when there is none). */
    public float getYMin() {
        float[] b = getBounds();
        return b == null ? Float.MAX_VALUE : b[2];
    }

    /** {xMin, xMax, yMin, yMax} over every entry, or null when there is none. */
    public float[] getBounds() {
        float[] b = null;
        for (S set : mDataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (b == null) b = new float[]{e.getX(), e.getX(), e.getY(), e.getY()};
                b[0] = Math.min(b[0], e.getX());
                b[1] = Math.max(b[1], e.getX());
                b[2] = Math.min(b[2], e.getY());
                b[3] = Math.max(b[3], e.getY());
            }
        }
        return b;
    }
}
