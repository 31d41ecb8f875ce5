package com.pelnevik.alturario.data

import androidx.room.TypeConverter
import java.util.Date

// Convertidores de tipos
class Converters {
    // Convertir timestamp a fecha
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        // A null timestamp maps to a null date rather than to the epoch, so an empty column stays
        // empty.
        return value?.let { Date(it) }
    }

    // Convertir fecha a timestamp
    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        // Stored as milliseconds since the epoch; a null date is written as a null column.
        return date?.time
    }
}
