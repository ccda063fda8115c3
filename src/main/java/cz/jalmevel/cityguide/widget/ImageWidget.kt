/*
 * An image row whose fields are set before binding; bind applies the height and scale, then loads
 * one picture. It also relabels the click action for accessibility services when a label is given.
 */
package cz.jalmevel.cityguide.widget

import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * Full-width picture from a url or a file path, or the drawable [drawableRes] when set, [heightPx]
 * high (its own height when not set). [accessibilityClickText] tells screen readers what a tap does.
 */
class ImageWidget : MyNoIdDynamicWidget<DynamicViewHolder>() {

    var url: String? = null
    /**
     * WRAP_CONTENT by default, so the picture's own height applies unless a pixel height is set.
     */
    var heightPx: Int = ViewGroup.LayoutParams.WRAP_CONTENT
    var scaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP
    var drawableRes: Int? = null
    var accessibilityClickText: String? = null

    override fun getViewLayoutId(): Int = R.layout.widget_image

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.findViewById<ImageView>(R.id.imageView)?.apply {
            // The layout params are modified and reassigned, so the view requests a new layout
            // with the new height.
            layoutParams = layoutParams.apply { height = heightPx }
            scaleType = this@ImageWidget.scaleType
            // setImageResource returns Unit rather than null, so Icon(url) is loaded only when
            // drawableRes is null.
            drawableRes?.let(this::setImageResource) ?: Icon(url).loadInto(this)
        }
        accessibilityClickText?.let {
            // Only the label of the existing click action is replaced; without text, the default
            // announcement stays.
            ViewCompat.replaceAccessibilityAction(holder.itemView, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK, it, null)
        }
    }
}
