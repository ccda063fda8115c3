/*
 * Room models of a section's items: ItemBrief is the item table, indexed by section and by URL so
 * lookups by either are indexed. ItemFull adds the attribute rows that Room fills through the
 * relation.
 */
package cz.jalmevel.cityguide.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import androidx.room.Relation
import cz.jalmevel.cityguide.preparator.Attribute
import java.io.Serializable
import java.util.Date

/**
 * An item of a section without its attributes.
 */
@Entity(tableName = "item", indices = [Index("sectionGuid"), Index("url")])
open class ItemBrief : Serializable {
    @PrimaryKey
    var guid: Long = 0
    /**
     * Nullable, so an item may belong to no section.
     */
    var sectionGuid: Long? = null
    var type: Int = 0
    var title: String? = null
    var subtitle: String? = null
    var text: String? = null
    var textHtml: String? = null
    var textBlocks: String? = null
    var url: String? = null
    var iconUrl: String? = null
    var thumbnailUrl: String? = null
    var thumbnailPath: PathValue? = null
    var releaseDate: Date? = null
    var place: String? = null
    var latitude: Double? = null
    var longitude: Double? = null
    var sortIndex: Int? = null
}

/**
 * An item with its attributes.
 */
class ItemFull : ItemBrief() {
    /**
     * Filled from attribute rows whose itemGuid equals this guid; it stays empty until Room fills
     * it.
     */
    @Relation(parentColumn = "guid", entityColumn = "itemGuid")
    var attributes: List<Attribute> = emptyList()
}
