package com.pelnevik.alturario.chart;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One wind history record as the local source sends it: f the time as "yyyy-MM-dd HH:mm:ss",
 * a the speed in knots, d the direction in degrees. a is also kept as a number and t as the time
 * of f in milliseconds, for the bar charts. A value that does not parse gives 0.
 */
public class Wind {
    public String f;
    public float a;
    public String d;
    public long t;

    public Wind(String f, String a, String d) {
        this.f = f;
        this.d = d;
        this.a = parseKnots(a);
        this.t = parseTime(f);
    }

    private static float parseKnots(String a) {
        if (a == null) return 0f;
        try {
            // A decimal comma is accepted and spaces are trimmed, so " 12,5 " gives 12.5.
            return Float.parseFloat(a.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    private static long parseTime(String f) {
        if (f == null) return 0L;
        try {
            // A new SimpleDateFormat is made on each call, so no parser state is shared. The text
            // is read in the device's default time zone.
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(f.trim());
            return date == null ? 0L : date.getTime();
        } catch (ParseException e) {
            return 0L;
        }
    }
}
