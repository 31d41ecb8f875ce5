/*
 * Maps one row of the recienteMareas Room table, storing fecha as a nullable timestamp.
 */
package com.pelnevik.alturario.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import java.util.Date

/**
 * The caller supplies id; Room does not generate it.
 */
@Entity(tableName = "recienteMareas")
@TypeConverters(Converters::class)
class Tide(
    @PrimaryKey @ColumnInfo(name = "id") val id: Int,
    @ColumnInfo(name = "tipo") val tipo: String,
    @ColumnInfo(name = "fecha") val fecha: Date?,
    @ColumnInfo(name = "pico") val pico: Int)
