package com.pelnevik.alturario;

/**
 * One point of a tide series: f is the time in epoch seconds, a the height in cm.
 */
public class FechaAltura {
    /**
     * The time is in seconds, not milliseconds; multiply by 1000 for java.util.Date.
     */
    public long f;
    public int a;
}
