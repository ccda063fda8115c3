/*
 * Gives each screen a key and a query: the screen posts into a MutableLiveData, and the LiveData
 * derived from it with switchMap replaces the database query whenever a new key arrives. The pairs
 * share no state, and nothing is loaded until its key is posted.
 */
package cz.jalmevel.cityguide.fragment

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import cz.jalmevel.cityguide.DB
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull

/**
 * The data of a screen, in pairs: a screen posts a guid (or guids, or URLs) and observes what the
 * database holds for it.
 */
class SectionViewModel : ViewModel() {

    /** The root section and its subsections: the dashboard. */
    val sectionGuid = MutableLiveData<Long>()
    val sectionsEagerForMelvavan: LiveData<List<SectionFull>> = sectionGuid.switchMap { DB.sectionDao().loadFullWithChildren(it) }

    /** A section with its subsections and theirs: a list screen. */
    val section2Guid = MutableLiveData<Long>()
    val sections2: LiveData<List<SectionFull>> = section2Guid.switchMap { DB.sectionDao().loadFullWithGrandchildren(it) }

    val itemGuid = MutableLiveData<Long?>()
    /**
     * A null guid is queried as -1L, because the DAO call takes a non-null guid.
     */
    val itemEager: LiveData<ItemFull?> = itemGuid.switchMap { DB.itemDao().loadFullByGuid(it ?: -1L) }

    /** Items in the order of their guids; null when none of them exists. */
    val itemsGuid = MutableLiveData<ArrayList<Long>>()
    /**
     * The DAO's rows are put back into the order of guids. For example, guids [7, 3] with rows 3
     * then 7 give items 7, 3. A guid with no row is skipped, and a repeated guid repeats its item.
     */
    val itemsEager: LiveData<List<ItemFull>?> = itemsGuid.switchMap { guids ->
        DB.itemDao().loadFullByGuids(guids).map { items ->
            guids.mapNotNull { guid -> items.firstOrNull { it.guid == guid } }.ifEmpty { null }
        }
    }

    /** The items the URLs of a POIS attribute name. */
    val itemPoisUrls = MutableLiveData<List<String>>()
    val itemPois: LiveData<List<ItemFull>> = itemPoisUrls.switchMap { DB.itemDao().loadFullByUrls(it) }
}
