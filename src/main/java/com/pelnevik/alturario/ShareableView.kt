package com.pelnevik.alturario

import android.app.Activity
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.DisplayMetrics
import android.view.View
import java.io.File

/**
 * A fragment whose content can be shared as an image: buildShareView writes the JPEG to aFile
 * and returns the text for the share subject; closeShareView restores the views it changed.
 */
interface ShareableView {
    fun buildShareView(aFile: File): String
    fun closeShareView()
}

/**
 * Height in pixels available to a station page, set by TabStationActivity (screen height minus
 * the action bar). 0 until it is set.
 */
var screenHeight: Int = 0

/**
 * The height set in screenHeight, or the display height while it is not set yet.
 * (The JVM name differs from the screenHeight getter, which has the same Kotlin-side name.)
 */
@JvmName("screenHeightOrDisplay")
fun getScreenHeight(): Int {
    // Any value of 0 or below falls back to the system display height, from which no action bar is
    // subtracted.
    return if (screenHeight > 0) screenHeight else Resources.getSystem().displayMetrics.heightPixels
}

/**
 * Reads the activity's display on every call; unlike getScreenHeight, nothing is subtracted.
 */
fun getScreenHeightInPixel(activity: Activity): Int {
    val metrics = DisplayMetrics()
    activity.windowManager.defaultDisplay.getMetrics(metrics)
    return metrics.heightPixels
}

/**
 * Draws the view, as laid out now, into a new bitmap of its size (at least 1x1).
 */
fun loadBitmapFromView(v: View): Bitmap {
    // A view that has not been laid out has width or height 0, which createBitmap rejects. Such a
    // view yields a blank 1x1 image.
    val bitmap = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    v.draw(canvas)
    return bitmap
}
