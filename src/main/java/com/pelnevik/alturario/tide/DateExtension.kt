/*
 * Formats a Date as day/month or as 24-hour time in the default time zone.
 */
package com.pelnevik.alturario.tide

import java.text.SimpleDateFormat
import java.util.Date

fun Date.asDay() : String {
    return SimpleDateFormat("dd/MM").format(this)
}

fun Date.asHour() : String {
    return SimpleDateFormat("HH:mm").format(this)
}
