// Part of a small stand-in for MPAndroidChart written for this project (the real library isn't served here).
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.Utils;

/** Text drawn in the bottom right corner of the content area. */
public class Description extends ComponentBase {
    /**
     * Empty by default here; MPAndroidChart starts with "Description Label".
     */
    private String mText = "";

    public Description() {
        mTextSize = Utils.convertDpToPixel(8f);
    }

    public String getText() { return mText; }
    public void setText(String text) { mText = text; }
}
