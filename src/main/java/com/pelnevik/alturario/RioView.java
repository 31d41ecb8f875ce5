/*
 * Layout whose height tracks a water level. A height in centimetres, plus an offset from
 * setDiferencia, is scaled so that RANGO (400 cm) fills mainHeight pixels. mainHeight is known
 * only after the first layout, so setAltura stores the value and returns early until onLayout
 * records it and reapplies.
 */
package com.pelnevik.alturario;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class RioView extends RelativeLayout {

    private int mainHeight;

    public static final int RANGO = 400;

    private int mDiferenciaCm;
    private int mAlturaPx, mAltura;

    public int getMainHeight() {
        return mainHeight;
    }

    @Override
    protected void onLayout(
            boolean changed,
            int left,
            int top,
            int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // bottom is 0 before the view is placed; mainHeight then stays 0 and setAltura keeps
        // deferring.
        if (bottom != 0) {
            mainHeight = bottom;
            setAltura(mAltura);
        }
    }

    public RioView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mainHeight = 0;
        mDiferenciaCm = 0;
        mAltura = 0;
    }

    public RioView(Context context) {
        this(context, null, 0);
    }

    public RioView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public int cmToPixel(int cm) {
        // Example: mainHeight 800 and cm 150 give 150 / 400 = 0.375, then 0.375 * 800 = 300 px.
        float cm2px = (float) cm / RANGO;
        return (int) Math.floor(cm2px * mainHeight);
    }

    public int pixelToCm(float y) {
        // Inverse of cmToPixel: y 300 with mainHeight 800 gives 150 cm.
        return (int) Math.floor((y / mainHeight) * RANGO);
    }

    /**
     * Turns a height measured from the bottom into a y measured from the top.
     */
    public int alturaToY(int h) {
        return mainHeight - h;
    }
    public float pixelToScreen(float y) {
        return mainHeight - y;
    }



    public int getPosY() {
        return mainHeight - mAlturaPx;
    }

    private void setPosY(float y) {
        int nuevaAltura = mainHeight - (int) Math.floor(y);
        ViewGroup.LayoutParams llp = this.getLayoutParams();
        llp.height = nuevaAltura;
        setLayoutParams(llp);
        mAlturaPx = nuevaAltura;
    }

    public int getAlturaPx() {
        return mAlturaPx;
    }

    public void setAltura(int altura) {
        mAltura = altura;

        if (mainHeight == 0) return;

        int nuevaAltura = cmToPixel(altura + mDiferenciaCm);
        setAlturaPx(nuevaAltura);
    }

    private void setAlturaPx(int alturaPx) {
        mAlturaPx = alturaPx;
        ViewGroup.LayoutParams llp = this.getLayoutParams();

        llp.height = alturaPx;

        // setLayoutParams requests a layout, so onLayout runs again and reapplies the same height.
        setLayoutParams(llp);
        invalidate();
    }

    /**
     * Offset in centimetres added to every height; reapplied at once to the stored height.
     */
    public void setDiferencia(int cm) {
        mDiferenciaCm = cm;
        setAltura(mAltura);
    }
}
