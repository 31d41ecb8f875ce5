package com.pelnevik.alturario.chart;

/**
 * One reading of chartj.php / chartaj.php / charts.php, filled by Gson. The server sends every
 * value as a JSON string ("a":"186"); Gson reads the numeric ones into these number fields.
 * a: level in cm, t: temperature, h: humidity, x: time in epoch seconds, f: the same time as
 * "yyyy-MM-dd HH:mm:ss", i: minutes before the newest reading.
 */
public class Altura {
    /**
     * Only a, t, h and x are read as numbers; f and i stay as the server's strings.
     */
    public int a;
    public float t;
    public float h;
    public long x;
    public String f;
    public String i;
}
