/*
 * One tide peak: its time of day and its height.
 */
package com.pelnevik.alturario.tide

class Pico (
    val Hour: Hora,
    val Alt: Double
)
