/*
 * Extends TextWidget so its links go through TextWidgetUtils with the toolbar colour and the
 * optional click hook. The parent's bind runs first and sets the text and style. The link step and
 * link colour are then applied to the same TextView.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.graphics.Color
import android.widget.TextView
import cz.jalmevel.et_kutils.TextWidgetUtils
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.melvavan.R

/**
 * HTML text whose links open in a Custom Tab with [toolbarColor]; [setOnLinkClick] may take
 * a click over first (see TextWidgetUtils.linkifyTextViewEmails).
 */
class TextWidgetWithChromeTab : TextWidget() {

    var toolbarColor: Int = Color.WHITE
    private var linkColor: Int? = null
    private var onLinkClick: ((String, Int) -> Boolean)? = null

    @JvmName("setToolbarColorFn") fun setToolbarColor(color: Int) { toolbarColor = color }
    fun setLinkColor(color: Int) { linkColor = color }
    fun setOnLinkClick(listener: ((String, Int) -> Boolean)?) { onLinkClick = listener }

    override fun bind(holder: DynamicViewHolder) {
        super.bind(holder)
        val view = holder.itemView.findViewById<TextView>(R.id.textView)!!
        // Null text is passed as an empty string. onLinkClick may be null.
        TextWidgetUtils.linkifyTextViewEmails(view, text ?: "", toolbarColor, onLinkClick)
        // The link colour is applied only when set. Otherwise the TextView's current link colour
        // stays.
        linkColor?.let { view.setLinkTextColor(it) }
    }
}
