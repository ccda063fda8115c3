package cz.jalmevel.cityguide.widget

import android.view.ViewGroup
import android.widget.ImageView
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * Full-width picture from a url or a file path, [heightPx] high (its own height when not set).
 */
class ImageWidget : MyNoIdDynamicWidget<DynamicViewHolder>() {

    var url: String? = null
    var heightPx: Int = ViewGroup.LayoutParams.WRAP_CONTENT
    var scaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP

    override fun getViewLayoutId(): Int = R.layout.widget_image

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.findViewById<ImageView>(R.id.imageView)?.apply {
            layoutParams = layoutParams.apply { height = heightPx }
            scaleType = this@ImageWidget.scaleType
            Icon(url).loadInto(this)
        }
    }
}
