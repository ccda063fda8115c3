/*
 * Expandable item whose content is a vertical stack of other dynamic widgets. Nothing is inflated
 * when the holder is created. Instead, each bind clears contentFrameLayout, adds a new vertical
 * LinearLayout, and has each child widget create, bind and append its own view holder, so child
 * views are rebuilt on every bind.
 */
package cz.melvavan.widget

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.melvavan.R

class ExpandableWidgetForWidgets : ExpandableWidget() {

    /**
     * Null or empty leaves only an empty LinearLayout in the frame.
     */
    var widgets: ArrayList<MyDynamicWidget<DynamicViewHolder>>? = null

    override fun inflateContent(view: View) {
    }

    override fun bind(holder: DynamicViewHolder) {
        super.bind(holder)

        val itemView = holder.itemView

        // Clearing first stops a rebound holder from stacking a second copy of the children.
        itemView.findViewById<FrameLayout>(R.id.contentFrameLayout).removeAllViews()

        val linearLayout = LinearLayout(itemView.findViewById<FrameLayout>(R.id.contentFrameLayout).context)
        linearLayout.orientation = LinearLayout.VERTICAL
        linearLayout.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        itemView.findViewById<FrameLayout>(R.id.contentFrameLayout).addView(linearLayout)

        widgets?.forEach {
            // This changes the child widgets themselves, so their horizontal padding stays zero
            // after this bind.
            it.paddingLeftPx = 0
            it.paddingRightPx = 0

            val viewH = it.getViewHolder(linearLayout)
            it.bindView(viewH)
            linearLayout.addView(viewH.itemView)
        }
    }

}
