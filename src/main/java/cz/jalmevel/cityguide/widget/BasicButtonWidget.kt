/*
 * A button row that shows an icon, a title and an arrow. Its fields are set first, and bind
 * applies them to the inflated row. A colour resource, when given, wins over the shared int color.
 * When neither is given, the icon gets a null tint and the title keeps its layout colour.
 */
package cz.jalmevel.cityguide.widget

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.EtColorRes
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * Button row: an icon, a title and an arrow. Colours are given as resources, or as one colour int
 * (the detail buttons, in the section colour).
 */
class BasicButtonWidget : MyNoIdDynamicWidget<DynamicViewHolder>() {

    /**
     * These public properties generate JVM setters with the same signature as the explicit setter
     * functions below, which is why those functions carry JvmName.
     */
    var iconUrl: String? = null
    var tintColor: EtColorRes? = null
    var textColor: EtColorRes? = null
    /**
     * The fallback colour for both the icon tint and the title, used when the matching resource is
     * null.
     */
    internal var color: Int? = null
    private var title: String? = null
    private var hideArrow = false

    @JvmName("setIconUrlFn")
    fun setIconUrl(url: String) {
        iconUrl = url
    }

    @JvmName("setTintColorFn")
    fun setTintColor(color: EtColorRes) {
        tintColor = color
    }

    @JvmName("setTextColorFn")
    fun setTextColor(color: EtColorRes) {
        textColor = color
    }

    fun setTitle(title: String) {
        this.title = title
    }

    fun setHideArrow(hide: Boolean) {
        hideArrow = hide
    }

    override fun getViewLayoutId(): Int = R.layout.widget_basic_button

    override fun bind(holder: DynamicViewHolder) {
        val v = holder.itemView
        val context = v.context
        v.findViewById<ImageView>(R.id.iconImageView)?.let {
            // The tint resource is resolved against the row's own context.
            Icon(iconUrl, tintColor?.let { c -> context.getETColor(c.res) } ?: color).loadInto(it)
        }
        v.findViewById<TextView>(R.id.titleTextView)?.apply {
            text = title
            (textColor?.let { context.getETColor(it.res) } ?: color)?.let { setTextColor(it) }
        }
        // Visibility is set both ways on every bind, so a value left on the view by an earlier
        // bind is corrected.
        v.findViewById<View>(R.id.arrowTextView)?.visibility = if (hideArrow) View.GONE else View.VISIBLE
    }
}
