/*
 * Process-wide singleton with readings keyed by string and the alert and dock settings that
 * station screens read.
 */
package com.pelnevik.alturario

object AlturaManager {
    var alturas: MutableMap<String, AlturaData> = mutableMapOf()

    var alertAltura : Int = 0
    var alertLowAltura: Int = 0
    var socioAvellaneda: Boolean = false
    var diferenciacm: Int = 0
    var bajaIzq: Boolean = false
    var muelleIzq: Boolean = false
}
