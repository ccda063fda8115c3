/*
 * Room table of the sections, indexed by parent guid for child lookups and by type. thumbnailPath
 * is a PathValue, which Converters turns into a string.
 */
package cz.jalmevel.cityguide.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * A section of the tour without its content. sectionSection is the parent section's guid (null
 * for the root).
 */
@Entity(tableName = "section", indices = [Index("sectionSection"), Index("type")])
open class SectionBrief : Serializable {
    @PrimaryKey
    var guid: Long = 0
    var sectionSection: Long? = null
    var type: Int? = null
    var title: String? = null
    var subtitle: String? = null
    var url: String? = null
    var iconUrl: String? = null
    var thumbnailUrl: String? = null
    var thumbnailPath: PathValue? = null
    var sortIndex: Int? = null
}
