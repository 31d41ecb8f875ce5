/*
 * A day's tides: up to two lows and two highs. Any key missing from the JSON stays null.
 */
package com.pelnevik.alturario.tide

import com.google.gson.annotations.SerializedName

class MareaProno(
    @SerializedName("Bajamar1") var bajamar1: Pico? = null,
    @SerializedName("Altamar1") var pleamar1: Pico? = null,
    @SerializedName("Bajamar2") var bajamar2: Pico? = null,
    @SerializedName("Altamar2") var pleamar2: Pico? = null
)
