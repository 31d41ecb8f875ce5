package com.pelnevik.alturario.tide

// Hour and minute; the field names match the JSON keys
class Hora (
    val H: Int,
    val M: Int
)
