package com.pelnevik.alturario.chart;

/**
 * The chart answer: {"alturas":[...]}, newest reading first.
 */
public class Data {
    /**
     * Newest reading first, so index 0 is the latest one.
     */
    public Altura[] alturas;
}
