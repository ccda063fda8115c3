/*
 * Room entities for a section's controls: ControlBrief and Option are stored tables, each indexed
 * on its parent's guid. Control adds the options that Room fills through the relation when Control
 * rows are queried.
 */
package cz.jalmevel.cityguide.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import androidx.room.Relation
import java.io.Serializable

/**
 * A control of a section (how it is shown, see ControlType) without its options.
 */
@Entity(tableName = "control", indices = [Index("sectionGuid")])
open class ControlBrief : Serializable {
    @PrimaryKey
    var guid: Long = 0
    var sectionGuid: Long = 0
    var type: Int? = null
}

/**
 * A control with its options.
 */
class Control : ControlBrief() {
    /**
     * Filled from control_option rows whose controlGuid equals this guid; it stays null until Room
     * fills it.
     */
    @Relation(parentColumn = "guid", entityColumn = "controlGuid")
    var options: List<Option>? = null
}

/**
 * One option of a control, tied to it by the indexed controlGuid.
 */
@Entity(tableName = "control_option", indices = [Index("controlGuid")])
class Option : Serializable {
    @PrimaryKey
    var guid: Long = 0
    var controlGuid: Long = 0
    var iconUrl: String? = null
    var path: PathValue? = null
}
