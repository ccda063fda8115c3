/*
 * Holds one entry of a section list, built through three constructors: an item, a section, or a
 * section with its grouped child entries. All three tie the entry to its parent section. Exactly
 * one of item and section is set, and sortIndex orders entries by whichever one it is.
 */
package cz.jalmevel.cityguide

import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull

/**
 * One entry of a section list: an item or a sub-section (with the entries grouped under it), and
 * the section the list shows.
 */
class ListItem private constructor(
    val item: ItemFull?,
    val section: SectionFull?,
    val subListItems: ArrayList<ListItem>?,
    val parentSection: SectionFull?
) {
    constructor(item: ItemFull, parentSection: SectionFull) : this(item, null, null, parentSection)
    constructor(section: SectionFull, parentSection: SectionFull) : this(null, section, null, parentSection)
    constructor(section: SectionFull, subListItems: ArrayList<ListItem>?, parentSection: SectionFull) :
            this(null, section, subListItems, parentSection)

    /**
     * Null only when the entry's item or section has no sort index.
     */
    val sortIndex get() = item?.sortIndex ?: section?.sortIndex
}
