/*
 * Holds one river reading and formats its height, temperature and humidity as display text with
 * units.
 */
package com.pelnevik.alturario

import java.util.Locale

class AlturaData(
    var altura: Int, var temperatura:Double, var humedad: Double,
    var fecha: String, var rate: Double, var mensaje: String) {

    val locale = Locale("es", "AR")

    fun temperaturaText(): String {
        // Uses the es-AR locale, so the decimal separator is a comma: 21.46 gives "21,5 C".
        return String.format(locale,"%2.1f", temperatura) + " C"
    }
    fun humedadText(): String {
        return String.format("%2.0f", humedad) + " %"
    }
    fun alturaText(): String {
        return altura.toString() + " cm"
    }
}
