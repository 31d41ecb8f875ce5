/*
 * Card view that lists up to three tide rows for one city, each showing a name, time, height in
 * centimetres and arrow. Every constructor runs init, which inflates card_prono, collects the
 * three rows' views into parallel arrays and sets the city from the cityName attribute. setData
 * then fills rows from Marea entries and removes the third row when fewer than three are given.
 */
package com.pelnevik.alturario;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Card showing up to three tide forecasts for a city.
 */
public class PronoCardView extends FrameLayout {

    TextView mCity;
    /**
     * Parallel arrays: index i of each holds row i's view, filled in init.
     */
    TextView[] textMarea;
    TextView[] textHora;
    TextView[] textAltura;
    TextView[] textArrow;

    private void init(AttributeSet attrs, int defStyle) {
        // Inflated without a root and then added, so the card becomes a child of this FrameLayout
        // and findViewById below searches into it.
        View view = inflate(getContext(), R.layout.card_prono, null);
        addView(view);
        view.setBackgroundColor(Color.TRANSPARENT);

        mCity = (TextView) view.findViewById(R.id.cardTextCity);
        int r_textMarea[] = {R.id.textMarea1, R.id.textMarea2, R.id.textMarea3};
        int r_textHora[] = {R.id.textHora1, R.id.textHora2, R.id.textHora3};
        int r_textAltura[] = {R.id.textAltura1, R.id.textAltura2, R.id.textAltura3};
        int r_textArrow[] = {R.id.textArrow1, R.id.textArrow2, R.id.textArrow3};

        textMarea = new TextView[3];
        textHora = new TextView[3];
        textAltura = new TextView[3];
        textArrow = new TextView[3];

        Context ctx = getContext();
        Typeface iconos = FontManager.getTypeface(ctx.getApplicationContext(), "fonts/fontawesome-webfont.ttf");

        for (int i = 0; i < 3; i++) {
            textMarea[i] = (TextView) findViewById(r_textMarea[i]);
            textHora[i] = (TextView) findViewById(r_textHora[i]);
            textAltura[i] = (TextView) findViewById(r_textAltura[i]);
            textArrow[i] = (TextView) findViewById(r_textArrow[i]);
            // Arrow cells use the icon font so the arrow string resources render as glyphs.
            FontManager.markAsIconContainer(textArrow[i], iconos);
        }

        // With null attrs, as in the one-argument constructor, getString returns null and the city
        // shows empty.
        TypedArray attributes = ctx.obtainStyledAttributes(attrs, R.styleable.PronoCardView, 0, 0);
        try {
            mCity.setText(attributes.getString(R.styleable.PronoCardView_cityName));
        } finally {
            // Recycled in finally so the TypedArray is returned even if setText throws.
            attributes.recycle();
        }

    }

    public PronoCardView(Context context) {
        super(context);
        init(null, 0);
    }

    public PronoCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public PronoCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }


    /**
     * Heights arrive as decimal strings with a comma or dot and are shown in whole centimetres.
     * Example: "1,25" becomes 1.25, then 125, shown as "125 cm". A height that fails to parse
     * shows "0 cm". Null entries are skipped, and their row keeps its earlier text.
     */
    public void setData(String city, Marea[] mareas) {
        mCity.setText(city);
        for (int m = 0; m < mareas.length; m++) {
            if (mareas[m] == null) continue;
            // altura
            String a_replaced = mareas[m].altura.replace(",", ".");
            float altura = 0;
            try {
                altura = Float.valueOf(a_replaced);
                altura = altura * 100;
            } catch (Exception e) {
                Log.d("PRNOCARD", e.getMessage());
            }
            int ia = Math.round(altura);

            textMarea[m].setText(mareas[m].name);
            textHora[m].setText(mareas[m].hora);
            textAltura[m].setText(ia + " cm");
            // Any name other than exactly "BAJAMAR" gets the upward arrow.
            if (mareas[m].name.compareTo("BAJAMAR") == 0) {
                textArrow[m].setText(R.string.falongarrowdown);
            } else {
                textArrow[m].setText(R.string.falongarrowup);
            }
            textArrow[m].setVisibility(VISIBLE);
        }
        // With fewer than three entries, the third row's views are taken out of the layout rather
        // than hidden.
        if (mareas.length < 3) {

            // The rows belong to the inflated card, not to this view.
            ViewGroup row = (ViewGroup) textMarea[2].getParent();
            row.removeView( textMarea[2]);
            row.removeView( textHora[2]);
            row.removeView( textAltura[2]);
            row.removeView( textArrow[2]);
            this.invalidate();
        }

    }
}
