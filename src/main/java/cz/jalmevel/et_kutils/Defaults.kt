/*
 * Shared mutable defaults: assigning a field changes it for the widgets that read it afterwards.
 */
package cz.jalmevel.et_kutils

import android.graphics.Color
import cz.melvavan.R

/** What widgets use where they were given no value of their own. */
object Defaults {
    /** A colour int. */
    var backgroundColor: Int = Color.TRANSPARENT
    /**
     * Pixels, computed from dp once when Defaults is first used.
     */
    var paddingLeft: Int = getDp(16)
    var paddingRight: Int = getDp(16)
    var paddingTop: Int = getDp(8)
    var paddingBottom: Int = getDp(8)
    /** A colour resource. */
    var textColor: Int = R.color.black
}
