/*
 * A Room row of the attribute table holding one typed value of an item; TourParser fills it, and
 * the indexed itemGuid ties it to its item.
 */
package cz.jalmevel.cityguide.preparator

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import cz.jalmevel.cityguide.model.PathValue
import java.io.Serializable

/**
 * A typed value of an item (see AttributeType): images, places, rating, attachments...
 */
@Entity(tableName = "attribute", indices = [Index("itemGuid")])
class Attribute : Serializable {
    // autoGenerate lets the key be nullable in Kotlin; the importer always sets it
    @PrimaryKey(autoGenerate = true)
    var guid: Long? = null
    var itemGuid: Long = 0
    /**
     * An AttributeType value, stored as a number even when the tour XML names the type instead.
     */
    var type: Int? = null
    var value: String? = null
    var text: String? = null
    var textBlocks: String? = null
    var textHtml: String? = null
    var url: String? = null
    var path: PathValue? = null
    var sortIndex: Int? = null
}
