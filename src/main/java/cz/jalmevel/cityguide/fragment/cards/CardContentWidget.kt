/*
 * Binds one row of a card list, and bind sets every field on each call so a recycled view keeps no
 * text, visibility or corners from an earlier row. Callers set first and last on each row so that
 * consecutive widgets draw as one card with rounded outer corners.
 */
package cz.jalmevel.cityguide.fragment.cards

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * A row of a card: a title, a subtitle and an icon; a tap calls the click listener. The card's
 * [first] row has its top corners rounded, its [last] row its bottom ones.
 */
class CardContentWidget : MyNoIdDynamicWidget<DynamicViewHolder>() {

    var first: Boolean = false
    var last: Boolean = false
    var title: String? = null
    var subtitle: String? = null
    var icon: Icon? = null

    /**
     * Explicit setters for Java callers; the JvmName annotations keep them from clashing with the
     * setters Kotlin generates for the properties.
     */
    @JvmName("setFirstFn") fun setFirst(first: Boolean) { this.first = first }
    @JvmName("setLastFn") fun setLast(last: Boolean) { this.last = last }
    @JvmName("setTitleFn") fun setTitle(title: String) { this.title = title }

    override val viewLayoutId: Int = R.layout.widget_card_content

    override fun bind(holder: DynamicViewHolder) {
        val view = holder.itemView
        val radius = 12f.dp
        // The rows of one card touch each other.
        view.setPadding(view.paddingLeft, if (first) view.paddingTop else 0, view.paddingRight, if (last) view.paddingBottom else 0)
        view.findViewById<View>(R.id.cardLayout)?.background = GradientDrawable().apply {
            setColor(view.context.getETColor(R.color.backgroundBlue))
            val top = if (first) radius else 0f
            val bottom = if (last) radius else 0f
            // The eight values are x/y radius pairs going clockwise from the top-left corner, so
            // the first four round the top corners and the last four the bottom ones. For a middle
            // row all eight are 0.
            cornerRadii = floatArrayOf(top, top, top, top, bottom, bottom, bottom, bottom)
        }
        view.findViewById<TextView>(R.id.titleTextView)?.text = title
        view.findViewById<TextView>(R.id.subtitleTextView)?.apply {
            text = subtitle
            // A null or empty subtitle is removed from the layout rather than left as a blank
            // line.
            visibility = if (subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        view.findViewById<ImageView>(R.id.iconImageView)?.apply {
            visibility = if (icon == null) View.GONE else View.VISIBLE
            // loadInto is called only when an icon is set; with none, the image view is hidden.
            icon?.loadInto(this)
        }
    }
}
