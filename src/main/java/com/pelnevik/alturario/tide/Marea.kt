/*
 * One day's tide forecast entry, as Gson reads it from JSON.
 */
package com.pelnevik.alturario.tide

import com.google.gson.annotations.SerializedName

class Marea (
    @SerializedName("Date") val dia: Dia,
    @SerializedName("Prono") val mareaProno: MareaProno
)
