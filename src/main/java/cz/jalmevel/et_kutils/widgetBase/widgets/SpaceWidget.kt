/*
 * Draws a blank row of heightPx, or a coloured line when a background colour is set, with side
 * margins around it. The inherited row paddings are zeroed at construction. bind writes height and
 * margins straight into the existing layout params of spaceView, then asks for a new layout.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.melvavan.R

/** Empty space, or with a background colour a separator line, between side margins. */
class SpaceWidget : MyNoIdDynamicWidget<DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.et_widget_space

    var heightPx: Int = 0
    var marginLeftPx: Int? = null
    var marginRightPx: Int? = null
    private var color: Int? = null

    /**
     * JvmName keeps these functions from clashing with the property setters generated for the same
     * fields.
     */
    @JvmName("setHeightPxFn") fun setHeightPx(px: Int) { heightPx = px }
    @JvmName("setMarginLeftPxFn") fun setMarginLeftPx(px: Int) { marginLeftPx = px }
    @JvmName("setMarginRightPxFn") fun setMarginRightPx(px: Int) { marginRightPx = px }

    /** Colour int of the space itself (the margins stay clear). */
    fun setBackgroundColor(color: Int) { this.color = color }

    /**
     * Clears the paddings inherited from the base widget, so only heightPx and the margins set the
     * row's size.
     */
    init {
        paddingTopPx = 0
        paddingBottomPx = 0
        paddingLeftPx = 0
        paddingRightPx = 0
    }

    override fun bind(holder: DynamicViewHolder) {
        val space = holder.itemView.findViewById<View>(R.id.spaceView)!!
        (space.layoutParams as ViewGroup.MarginLayoutParams).apply {
            height = heightPx
            // A margin left null falls back to Defaults on each side, so 0 has to be set
            // explicitly to get no margin.
            leftMargin = marginLeftPx ?: Defaults.paddingLeft
            rightMargin = marginRightPx ?: Defaults.paddingRight
        }
        // Without a colour the space is transparent, and a recycled view keeps no colour from an
        // earlier bind.
        space.setBackgroundColor(color ?: Color.TRANSPARENT)
        // The layout params were changed in place, so a new layout pass is needed before the
        // height and margins take effect.
        space.requestLayout()
    }
}
