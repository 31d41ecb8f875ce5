package com.pelnevik.alturario;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Hashtable;

/**
 * Loads icon fonts from the assets and applies them to text views.
 */
public class FontManager {

    /**
     * Keyed by asset path. Entries are never removed, so each font stays loaded for the life of
     * the process.
     */
    private static final Hashtable<String, Typeface> cache = new Hashtable<>();

    /**
     * Each asset is read once and then kept, since the icon font is asked for by many views.
     */
    public static Typeface getTypeface(Context context, String assetPath) {
        // Locking the whole lookup keeps check-then-put atomic, so two threads cannot both load
        // the same asset.
        synchronized (cache) {
            Typeface typeface = cache.get(assetPath);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                cache.put(assetPath, typeface);
            }
            return typeface;
        }
    }

    /**
     * Sets the typeface on a TextView (buttons included), or on every TextView inside a
     * ViewGroup, at any depth. A null view is ignored.
     */
    public static void markAsIconContainer(View v, Typeface typeface) {
        // A null view matches neither instanceof test and is skipped. The recursion goes as deep
        // as the view tree.
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                markAsIconContainer(vg.getChildAt(i), typeface);
            }
        } else if (v instanceof TextView) {
            ((TextView) v).setTypeface(typeface);
        }
    }
}
