package com.pelnevik.alturario.tide

// Month and day of month; the field names match the JSON keys
class Dia (
    val M: Int,
    val D: Int
)
