/*
 * Keeps the user's read marks in a Room database file of its own, so an import never touches them.
 * The database is reached through one process-wide instance, created on the first call to
 * getDatabase. ReadMarkDao reads all marks at once and writes one at a time. A newer mark for the
 * same guid replaces the older one.
 */
package cz.jalmevel.cityguide.preparator

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The user's own state, kept apart from the imported tour (which each import replaces): when
 * the user last opened a section or item.
 */
@Database(entities = [ReadMark::class], version = DB_LOCAL_VERSION, exportSchema = false)
abstract class LocalDatabase : RoomDatabase() {
    abstract fun readMarkDao(): ReadMarkDao

    companion object {
        @Volatile
        private var instance: LocalDatabase? = null

        /**
         * Double-checked locking: the volatile field lets later calls skip the lock, and the
         * second null check inside stops two threads from both building a database.
         */
        fun getDatabase(context: Context): LocalDatabase =
            instance ?: synchronized(this) {
                // Uses the application context so the instance never holds an activity; a schema
                // version change drops all marks instead of migrating them.
                instance ?: Room.databaseBuilder(context.applicationContext, LocalDatabase::class.java, "local.db")
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { instance = it }
            }
    }
}

/**
 * guid of a section or item, readAt in epoch milliseconds.
 */
@Entity(tableName = "read_mark")
class ReadMark(@PrimaryKey var guid: Long, var readAt: Long)

@Dao
interface ReadMarkDao {
    @Query("SELECT * FROM read_mark")
    fun getAll(): List<ReadMark>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(mark: ReadMark)
}
