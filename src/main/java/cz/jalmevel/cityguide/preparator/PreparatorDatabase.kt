/*
 * Defines the Room database of the imported tour and the DAOs through which screens read it.
 * Sections and items come back as LiveData that refreshes when the tables change. @Transaction
 * makes each row load its relations in the same read. build opens a new database on every call;
 * depending on c's flags, it is seeded from an asset and may drop data on a schema change.
 * ImportDao replaces whole tables, while AttributeDao updates one row's rating.
 */
package cz.jalmevel.cityguide.preparator

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.Transaction
import androidx.room.TypeConverters
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.model.ControlBrief
import cz.jalmevel.cityguide.model.Converters
import cz.jalmevel.cityguide.model.ItemBrief
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.Option
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull

/**
 * The imported tour: sections, items, attributes, controls and options. Its whole content is
 * replaced by each import.
 */
@Database(
    entities = [SectionBrief::class, ItemBrief::class, Attribute::class, ControlBrief::class, Option::class],
    version = DB_PREPARATOR_VERSION,
    exportSchema = false
)
/**
 * Converters maps the fields that are not plain columns, such as Attribute's PathValue, to stored
 * values.
 */
@TypeConverters(Converters::class)
abstract class PreparatorDatabase : RoomDatabase() {
    abstract fun sectionDao(): SectionDao
    abstract fun itemDao(): ItemDao
    abstract fun attributeDao(): AttributeDao
    abstract fun importDao(): ImportDao

    companion object {
        /**
         * No singleton here: each call builds a new database instance.
         */
        fun build(context: Context): PreparatorDatabase {
            val builder = Room.databaseBuilder(context, PreparatorDatabase::class.java, "preparator.db")
            // With the flag set, the first open copies preparator.db from the app's assets as the
            // initial content.
            if (c.useAssetsForDb) builder.createFromAsset("preparator.db")
            if (c.fallbackToDestructiveMigrationOfDB) builder.fallbackToDestructiveMigration()
            return builder.build()
        }
    }
}

@Dao
interface SectionDao {
    /**
     * The first section of that type by sortIndex; null while no such section exists.
     */
    @Transaction
    @Query("SELECT * FROM section WHERE type = :type ORDER BY sortIndex LIMIT 1")
    fun loadFullByType(type: Int): LiveData<SectionFull?>

    @Transaction
    @Query("SELECT * FROM section WHERE guid = :guid")
    fun loadFullByGuid(guid: Long): LiveData<SectionFull>

    /**
     * A blocking variant; Room rejects it on the main thread because build never allows
     * main-thread queries.
     */
    @Transaction
    @Query("SELECT * FROM section WHERE guid = :guid")
    fun loadFullByGuidNoLiveData(guid: Long): SectionFull?

    @Transaction
    @Query("SELECT * FROM section ORDER BY sortIndex")
    fun getFullAllList(): List<SectionFull>?

    /**
     * The section and its direct subsections (the dashboard: the root and what it offers).
     */
    @Transaction
    @Query("SELECT * FROM section WHERE guid = :guid OR sectionSection = :guid ORDER BY sortIndex")
    fun loadFullWithChildren(guid: Long): LiveData<List<SectionFull>>

    /**
     * The section, its subsections and theirs (a list shows the subsections of a HEADER
     * subsection inline).
     */
    @Transaction
    @Query(
        "SELECT * FROM section WHERE guid = :guid OR sectionSection = :guid OR sectionSection IN " +
            "(SELECT guid FROM section WHERE sectionSection = :guid) ORDER BY sortIndex"
    )
    /**
     * For a root R with child A and A's child B, all three come back in one list sorted only by
     * sortIndex, so levels mix.
     */
    fun loadFullWithGrandchildren(guid: Long): LiveData<List<SectionFull>>
}

@Dao
interface ItemDao {
    /**
     * The pattern is used as given, so the caller supplies the % wildcards.
     */
    @Transaction
    @Query("SELECT * FROM item WHERE url LIKE :urlLikePattern ORDER BY sortIndex")
    fun loadByUrlsNoLiveData(urlLikePattern: String): List<ItemFull>?

    @Transaction
    @Query("SELECT * FROM item WHERE guid = :guid")
    fun loadFullByGuid(guid: Long): LiveData<ItemFull?>

    /**
     * Room expands guids into one placeholder per element; the result follows sortIndex, not the
     * order of the list.
     */
    @Transaction
    @Query("SELECT * FROM item WHERE guid IN (:guids) ORDER BY sortIndex")
    fun loadFullByGuids(guids: List<Long>): LiveData<List<ItemFull>>

    /**
     * The items a POIS attribute names by their URLs.
     */
    @Transaction
    @Query("SELECT * FROM item WHERE url IN (:urls) ORDER BY sortIndex")
    fun loadFullByUrls(urls: List<String>): LiveData<List<ItemFull>>
}

@Dao
interface AttributeDao {
    /**
     * Changes only value and text of one row; a guid matching no row changes nothing.
     */
    @Query("UPDATE attribute SET value = :value, text = :text WHERE guid = :guid")
    suspend fun updateValueAndText(guid: Long, value: String?, text: String?)
}

/**
 * Replaces the database content with an imported tour in one transaction.
 */
@Dao
abstract class ImportDao {
    @Query("DELETE FROM section")
    abstract fun deleteSections()

    @Query("DELETE FROM item")
    abstract fun deleteItems()

    @Query("DELETE FROM attribute")
    abstract fun deleteAttributes()

    @Query("DELETE FROM control")
    abstract fun deleteControls()

    @Query("DELETE FROM control_option")
    abstract fun deleteOptions()

    @Insert
    abstract fun insertSections(sections: List<SectionBrief>)

    @Insert
    abstract fun insertItems(items: List<ItemBrief>)

    @Insert
    abstract fun insertAttributes(attributes: List<Attribute>)

    @Insert
    abstract fun insertControls(controls: List<ControlBrief>)

    @Insert
    abstract fun insertOptions(options: List<Option>)

    @Transaction
    open fun replaceAll(tour: ImportedTour) {
        deleteOptions()
        deleteControls()
        deleteAttributes()
        deleteItems()
        deleteSections()
        insertSections(tour.sections)
        insertItems(tour.items)
        insertAttributes(tour.attributes)
        insertControls(tour.controls)
        insertOptions(tour.options)
    }
}
