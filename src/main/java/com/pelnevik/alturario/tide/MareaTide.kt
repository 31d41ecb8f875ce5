/*
 * Turns one day's parsed forecast into Tide records in the order low 1, high 1, low 2, high 2, and
 * skips any that are null. For each peak present, it sets one shared Calendar to the fixed YEAR,
 * the JSON month and day, and the peak's hour and minute. It then copies out that time as a new
 * Date.
 */
package com.pelnevik.alturario.tide

import com.pelnevik.alturario.data.Tide
import java.util.Calendar

object MareaTide {

    const val YEAR = 2023

    fun convert(marea: Marea): List<Tide> {
        val tideList = mutableListOf<Tide>()
        val instance = Calendar.getInstance()

        marea.mareaProno.bajamar1?.let {
            // Calendar months start at zero, so JSON month 3 becomes 2, March. Seconds and
            // milliseconds are not cleared by set, so they keep the current time's values.
            instance.set(YEAR, marea.dia.M - 1, marea.dia.D, it.Hour.H, it.Hour.M)
            // pico is the height times 100, truncated, so an Alt of 1.237 gives 123.
            tideList.add(
                Tide(
                id=0,
                tipo="Bajamar",
                fecha=instance.time,
                pico = (it.Alt * 100).toInt()
            ) )
        }

        marea.mareaProno.pleamar1?.let {
            instance.set(YEAR, marea.dia.M - 1, marea.dia.D, it.Hour.H, it.Hour.M)
            tideList.add(
                Tide(
                id=0,
                tipo="Pleamar",
                fecha=instance.time,
                pico = (it.Alt * 100).toInt()
            ))
        }

        marea.mareaProno.bajamar2?.let {
            instance.set(YEAR, marea.dia.M - 1, marea.dia.D, it.Hour.H, it.Hour.M)
            tideList.add(
                Tide(
                id=0,
                tipo="Bajamar",
                fecha=instance.time,
                pico = (it.Alt * 100).toInt()
            ))
        }

        marea.mareaProno.pleamar2?.let {
            instance.set(YEAR, marea.dia.M - 1, marea.dia.D, it.Hour.H, it.Hour.M)
            tideList.add(
                Tide(
                id=0,
                tipo="Pleamar",
                fecha=instance.time,
                pico = (it.Alt * 100).toInt()
            ))
        }

        return tideList
    }
}
