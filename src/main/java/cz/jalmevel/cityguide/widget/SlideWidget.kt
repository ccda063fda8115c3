/*
 * A horizontal strip of images that bind rebuilds from items, each image created in code with its
 * own click listener, tag, description and rounded outline. Sizes come from the pixel fields,
 * which should be set before binding.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder

/**
 * A horizontal strip of images [heightPx] high (4:3), with rounded corners and space between them;
 * a tap on an image calls its listener.
 */
class SlideWidget(val items: List<SliderItem>) : MyDynamicWidget<DynamicViewHolder>() {

    /**
     * An image from its file [path], else its [url]; [title] and [subtitle] describe it to screen
     * readers, [tag] is set on its view.
     */
    class SliderItem(
        val title: String?,
        val subtitle: String?,
        val path: String?,
        val url: String?,
        val tag: Any?,
        val onClickListener: View.OnClickListener?
    )

    /**
     * With these 0 defaults the images take no space, the corners are square, and there are no
     * gaps.
     */
    var heightPx: Int = 0
    var cornerRadiusPx: Float = 0f
    var spaceBetwenImagesPx: Int = 0

    override val viewLayoutId: Int = R.layout.widget_slide

    override fun bind(holder: DynamicViewHolder) {
        val layout = holder.itemView.findViewById<LinearLayout>(R.id.slidesLayout) ?: return
        // Images from the previous bind are removed first, so they do not pile up.
        layout.removeAllViews()
        items.forEachIndexed { index, item ->
            val image = ImageView(layout.context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                // A title "Hrad" with no subtitle gives "Hrad"; with both missing the description
                // is null rather than an empty string.
                contentDescription = listOfNotNull(item.title, item.subtitle).joinToString(", ").ifEmpty { null }
                tag = item.tag
                setOnClickListener(item.onClickListener)
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) =
                        outline.setRoundRect(0, 0, view.width, view.height, cornerRadiusPx)
                }
                // The outline alone only shapes shadows; clipToOutline is what makes the image
                // drawing take the rounded corners.
                clipToOutline = true
            }
            // The width is 4/3 of the height with integer division, so a height of 300 gives 400
            // and a height of 200 gives 266.
            layout.addView(image, LinearLayout.LayoutParams(heightPx * 4 / 3, heightPx).apply {
                // Only images after the first get the gap, so the strip has no leading space.
                if (index > 0) leftMargin = spaceBetwenImagesPx
            })
            // The file path is tried before the url, and Glide ties the load to the image view.
            Glide.with(image).load(item.path ?: item.url).into(image)
        }
    }
}
