/*
 * A schedule block: bind sets the title, then rebuilds one inflated row per day and time. Rows are
 * created anew on each bind from the current rows list, so changing rows takes effect on the next
 * bind.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder

/**
 * A title (left out when null) over rows of a day and its times, the days in bold when
 * [dayTextBold].
 */
class ReservationAvailabilityWidget : MyDynamicWidget<DynamicViewHolder>() {

    class Row(val day: String, val time: String)

    var titleText: String? = null
    var dayTextBold: Boolean = true
    var rows: List<Row> = emptyList()

    override val viewLayoutId: Int = R.layout.widget_reservation_availability

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.findViewById<TextView>(R.id.titleTextView)?.apply {
            text = titleText
            // Only null hides the title; an empty string keeps an empty title view shown.
            visibility = if (titleText == null) View.GONE else View.VISIBLE
        }
        val layout = holder.itemView.findViewById<LinearLayout>(R.id.rowsLayout) ?: return
        // Rows from the previous bind are removed first, so they do not pile up on the same
        // layout.
        layout.removeAllViews()
        rows.forEach { row ->
            val view = LayoutInflater.from(layout.context).inflate(R.layout.widget_reservation_row, layout, false)
            view.findViewById<TextView>(R.id.dayTextView)?.apply {
                text = row.day
                // Only the style changes; the layout's own font family is kept.
                setTypeface(typeface, if (dayTextBold) Typeface.BOLD else Typeface.NORMAL)
            }
            view.findViewById<TextView>(R.id.timeTextView)?.text = row.time
            layout.addView(view)
        }
    }
}
