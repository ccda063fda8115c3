/*
 * Keeps a map from guid to the time, in milliseconds, it was marked read. The map is filled from
 * the read-mark table on first use, after which each mark is written to memory at once and stored
 * by a background thread. Readers therefore see a new mark before its row is stored.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.preparator.ReadMark
import cz.jalmevel.cityguide.preparator.localDB
import cz.jalmevel.et_kutils.appContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.util.Date
import kotlin.concurrent.thread

/**
 * When the user last opened a section or item, read from the local database once and kept in
 * memory; list widgets ask for it while they are built.
 */
object CityguidePrefsCache {

    /**
     * The first access blocks the calling thread until the IO dispatcher has loaded every mark.
     * The ConcurrentHashMap lets markRead and list building touch the map from different threads.
     */
    private val readAt: MutableMap<Long, Long> by lazy {
        val marks = runBlocking(Dispatchers.IO) { appContext.localDB.readMarkDao().getAll() }
        marks.associateTo(java.util.concurrent.ConcurrentHashMap()) { it.guid to it.readAt }
    }

    /**
     * The epoch (1970) when the section was never opened.
     */
    fun sectionReadAt(sectionGuid: Long): Date = Date(readAt[sectionGuid] ?: 0L)

    /**
     * Any guid with a stored time counts as read, whatever that time is.
     */
    fun isRead(guid: Long): Boolean = readAt.containsKey(guid)

    /**
     * Records that the section or item was opened now.
     */
    fun markRead(guid: Long) {
        // The same timestamp goes both to memory and to the database row, so the two agree.
        val now = System.currentTimeMillis()
        readAt[guid] = now
        thread { appContext.localDB.readMarkDao().insert(ReadMark(guid, now)) }
    }
}
