/*
 * Reuses the list item layout for a place, showing only a title and a picture and always hiding
 * the subtitle. The picture comes from either a url or a ready Icon, whichever setter ran last.
 */
package cz.jalmevel.cityguide.widget

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * Row of a place linked to an item: its picture and its name.
 */
class ListItemWidgetPoi : MyNoIdDynamicWidget<DynamicViewHolder>() {

    private var titleText: String? = null
    private var icon: Icon? = null

    fun setTitleText(text: String) {
        titleText = text
    }

    fun setIconUrl(url: String?) {
        // A null url still creates an Icon, so the row goes through Icon's loading path rather
        // than being cleared.
        icon = Icon(url)
    }

    fun setIcon(icon: Icon) {
        this.icon = icon
    }

    override fun getViewLayoutId(): Int = R.layout.widget_list_item

    override fun bind(holder: DynamicViewHolder) {
        val v = holder.itemView
        v.findViewById<TextView>(R.id.titleTextView)?.text = titleText
        v.findViewById<View>(R.id.subtitleTextView)?.visibility = View.GONE
        v.findViewById<ImageView>(R.id.iconImageView)?.apply {
            // With no icon set, the drawable is cleared, so the row shows no earlier picture.
            icon?.loadInto(this) ?: setImageDrawable(null)
        }
    }
}
