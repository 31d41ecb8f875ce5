// Part of a small stand-in for MPAndroidChart written for this project (the real library isn't served here).
package com.github.mikephil.charting.interfaces.datasets;

/** The type a list of line data sets is declared with; LineDataSet is its only implementation. */
public interface ILineDataSet {
}
