/*
 * Room generates the queries that read, add and clear rows of recienteMareas.
 */
package com.pelnevik.alturario.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TideDao {

    @Query("SELECT * FROM recienteMareas ORDER BY ID ASC")
    fun getTides(): Flow<List<Tide>>

    /**
     * A Tide whose id already exists is silently skipped, not replaced.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(tide: Tide)

    @Query("DELETE FROM recienteMareas")
    suspend fun deleteAll()
}
