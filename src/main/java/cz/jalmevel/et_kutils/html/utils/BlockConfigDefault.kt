/*
 * Holds the mutable styling that BlockRenderer reads each time it builds a widget, so a change
 * affects only widgets built afterwards. Colour fields hold resource ids resolved through
 * getETColor. A null backgroundColor leaves the widget's own default in place.
 */
package cz.jalmevel.et_kutils.html.utils

import cz.jalmevel.et_kutils.getDp
import cz.melvavan.R

/** How BlockRenderer styles blocks; the app may change it at start. Colours are resources. */
object BlockConfigDefault {
    var linkColor: Int = R.color.colorAccent
    var textColor: Int = R.color.black
    var backgroundColor: Int? = null
    var horizontalMarginPx: Int = getDp(16)
    var topMarginPx: Int = 0
    var paragraphMarginPx: Int = getDp(8)
    /** Extra indent of lists. */
    var listLeftMarginPx: Int = getDp(16)
    /** Height of a space block. */
    var spacePx: Int = getDp(8)
}
