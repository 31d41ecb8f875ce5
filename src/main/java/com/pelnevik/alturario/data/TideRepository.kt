package com.pelnevik.alturario.data

import kotlinx.coroutines.flow.Flow

/**
 * The Flow is created once and emits a new list whenever the table changes.
 */
class TideRepository(private val tideDao: TideDao) {

    // Room ejecuta las consultas en un hilo separado.
    val allTides: Flow<List<Tide>> = tideDao.getTides()

    /**
     * Inherits IGNORE from the DAO, so reinserting an existing id has no effect.
     */
    suspend fun insert(tide: Tide) {
        tideDao.insert(tide)
    }

}
