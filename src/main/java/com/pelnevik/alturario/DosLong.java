package com.pelnevik.alturario;

/**
 * A pair of longs, used for the first and last time of a chart.
 */
public class DosLong {
    /**
     * No order between min and max is enforced here.
     */
    public long min;
    public long max;

    public DosLong(long min, long max) {
        this.min = min;
        this.max = max;
    }
}
