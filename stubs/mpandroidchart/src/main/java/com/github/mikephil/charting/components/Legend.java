// Part of a small stand-in for MPAndroidChart written for this project (the real library isn't served here).
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.Utils;

/** One coloured form and label per data set, under the x axis labels. */
public class Legend extends ComponentBase {
    /**
     * MPAndroidChart also has NONE, EMPTY, DEFAULT and LINE.
     */
    public enum LegendForm { SQUARE, CIRCLE }

    private LegendForm mForm = LegendForm.SQUARE;
    private float mFormSize = Utils.convertDpToPixel(8f);

    public LegendForm getForm() { return mForm; }
    public void setForm(LegendForm form) { mForm = form; }
    public float getFormSize() { return mFormSize; }
    public void setFormSize(float sizeDp) { mFormSize = Utils.convertDpToPixel(sizeDp); }
}
