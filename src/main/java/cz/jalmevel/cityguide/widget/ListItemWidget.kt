/*
 * A simple row with title and detail fixed at construction; bind hides whatever is switched off or
 * empty.
 */
package cz.jalmevel.cityguide.widget

import android.view.View
import android.widget.TextView
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * Plain list row with a title and a detail line, clicked through a View.OnClickListener.
 */
class ListItemWidget(val title: String?, val detail: String?) : MyNoIdDynamicWidget<DynamicViewHolder>() {

    /**
     * False by default, so the layout's left icon is shown.
     */
    var hideLeftIcon = false

    override fun getViewLayoutId(): Int = R.layout.widget_list_item

    override fun bind(holder: DynamicViewHolder) {
        val v = holder.itemView
        // Set both ways on every bind, so an earlier value on the view does not stay.
        v.findViewById<View>(R.id.iconImageView)?.visibility = if (hideLeftIcon) View.GONE else View.VISIBLE
        v.findViewById<TextView>(R.id.titleTextView)?.text = title
        v.findViewById<TextView>(R.id.subtitleTextView)?.apply {
            text = detail
            // A null or blank detail hides its line instead of leaving an empty gap.
            visibility = if (detail.isNullOrBlank()) View.GONE else View.VISIBLE
        }
    }
}
