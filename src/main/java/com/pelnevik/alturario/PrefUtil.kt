package com.pelnevik.alturario

import android.content.Context
import android.content.SharedPreferences

/**
 * Small helpers over the app's preferences file "ALTURARIO", the same file the activities open
 * with getSharedPreferences("ALTURARIO", MODE_PRIVATE).
 */
class PrefUtil {
    companion object {
        private const val APP_PREFERENCES = "ALTURARIO"

        private fun prefs(ctx: Context): SharedPreferences =
            ctx.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE)

        /** Null when the key was never stored. */
        fun getString(ctx: Context, key: String): String? = prefs(ctx).getString(key, null)

        fun setString(ctx: Context, key: String, value: String?) {
            // A null value removes the key, so getString returns null again. apply() writes to
            // disk in the background, but later reads in this process already see the value.
            prefs(ctx).edit().putString(key, value).apply()
        }

        /**
         * defValue is returned when the key is missing. A key stored with another type throws
         * ClassCastException.
         */
        fun getInt(ctx: Context, key: String, defValue: Int): Int = prefs(ctx).getInt(key, defValue)

        fun setInt(ctx: Context, key: String, value: Int) {
            prefs(ctx).edit().putInt(key, value).apply()
        }
    }
}
