/*
 * Creates and caches a Room database of Tide rows and exposes its TideDao. getDatabase builds it
 * and stores it in INSTANCE. When Room first creates the database file, the callback launches a
 * job in the caller's scope that empties the table. A version mismatch drops all data rather than
 * migrating it.
 */
package com.pelnevik.alturario.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Database(entities = [Tide::class], version = 3, exportSchema = false)
@TypeConverters(Converters::class)
abstract class TideRoomDatabase : RoomDatabase() {
    abstract fun tideDao(): TideDao

    private class TideDatabaseCallback(
        private val scope: CoroutineScope
    ) : RoomDatabase.Callback() {

        override fun onCreate(db: SupportSQLiteDatabase) {
            super.onCreate(db)
            // Room opens the file lazily, after getDatabase has stored INSTANCE; if INSTANCE is
            // still null, nothing is cleared.
            INSTANCE?.let { database ->
                scope.launch(Dispatchers.IO) {
                    populateDatabase(database.tideDao())
                }
            }
        }

        suspend fun populateDatabase(tideDao: TideDao) {
            // Borra todo el contenido.
            tideDao.deleteAll()

        }
    }

    companion object {
        // Singleton evita tener múltiples
        // instancias de la base de datos abiertas al mismo tiempo.
        @Volatile
        private var INSTANCE: TideRoomDatabase? = null

        /**
         * Once an instance is cached, later calls return it and ignore both arguments.
         */
        fun getDatabase(context: Context, scope: CoroutineScope): TideRoomDatabase {
            // si la INSTANCIA no es nula, devuélvela,
            // si es nula, crea la base de datos
            return INSTANCE ?: synchronized(this) {
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    TideRoomDatabase::class.java,
                    "word_database"
                )
                    .addCallback(TideDatabaseCallback(scope))
                .fallbackToDestructiveMigration()
                    .build()

                INSTANCE = instance
                // devuelve la INSTANCIA
                instance
            }
        }
    }
}
