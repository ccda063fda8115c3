/*
 * Adds two Room relations to a section: the items and the controls whose sectionGuid equals its
 * guid. The entity argument names the table to read, because ItemFull and Control are not entities
 * themselves and carry relations of their own.
 */
package cz.jalmevel.cityguide.model

import androidx.room.Relation

/**
 * A section with its items (and their attributes) and its controls (and their options).
 */
class SectionFull : SectionBrief() {
    @Relation(parentColumn = "guid", entityColumn = "sectionGuid", entity = ItemBrief::class)
    var items: List<ItemFull> = emptyList()

    @Relation(parentColumn = "guid", entityColumn = "sectionGuid", entity = ControlBrief::class)
    var controls: List<Control> = emptyList()
}
