/*
 * Configures a list widget that shows one image with an optional caption strip below it. Callers
 * set the public properties first. Then bind applies them to the inflated
 * widget_custom_block_image views: it sizes and loads the photo, optionally paints the background,
 * shows or hides the caption, and sets or clears the click handler.
 */
package cz.melvavan.widget

import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView.ScaleType
import com.bumptech.glide.request.target.Target
import cz.jalmevel.et_kutils.GlideUtils
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.etDrawable
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import cz.melvavan.R
import kotlinx.android.synthetic.main.widget_custom_block_image.view.*

class CustomBlockImageWidget : MyNoIdDynamicWidget<DynamicViewHolder>() {
    // Image source loaded through GlideUtils, ignored whenever drawableRes is non-null.
    var src = ""
    var text = ""
    var drawableRes: Int? = null
    // Caption size in raw pixels, applied with COMPLEX_UNIT_PX.
    var textSizePx = getDp(18f)
    // Photo height in pixels, where 0 means wrap content.
    var heightPx = 0
    var textColorRes = R.color.white
    var textBackgroundColorRes = R.color.colorAccent
    var textAligment: Int = Gravity.CENTER
    var gravity: Int = Gravity.LEFT
    // When null, bind leaves the item view's background unchanged.
    var backgroundColorRes: Int? = null
    var scaleType: ScaleType = ScaleType.FIT_CENTER
    var maxWidthPx: Int? = null
    var maxPixelRatio: Int? = null
    var typeface: Typeface? = null
    var textAllCaps: Boolean = false
    var linkColor = R.color.white

    override fun getViewLayoutId() = R.layout.widget_custom_block_image

    override fun bind(holder: DynamicViewHolder) = with(holder.itemView) {
                photo.scaleType = scaleType
                photo.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                // The width always fills the parent. With heightPx 300 the photo is exactly 300 px
                // tall; with 0 it wraps the loaded image.
                photo.layoutParams.height = if (heightPx == 0) ViewGroup.LayoutParams.WRAP_CONTENT else heightPx

                if (drawableRes != null) {
                    GlideUtils.load(drawableRes!!, photo, photoProgressBar, holder.itemView.context.applicationContext, false)
                } else {
                    GlideUtils.loadImageToView(src, photo, photoProgressBar, null, {
                        // SIZE_ORIGINAL makes Glide load the image at its own dimensions rather
                        // than the view's.
                        override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    })
                }

                backgroundColorRes?.let { res -> setBackgroundColor(this.etColor(res)) }

                // load bottom text
                if (text.isNotEmpty()) {
                    subtitleTextView.visibility = View.VISIBLE
                    subtitleTextView.text = text
                    subtitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
                    subtitleTextView.gravity = textAligment
                    subtitleTextView.setTextColor(this.etColor(textColorRes))
                    // textBackgroundColorRes is resolved as a drawable, not as a plain color.
                    subtitleTextView.background = this.etDrawable(textBackgroundColorRes)
                } else {
                    subtitleTextView.visibility = View.GONE
                }

                // Both branches set clickability and the listener, so a reused holder does not
                // keep a listener from an earlier bind.
                onClickListener?.let { onClickListener ->
                    contentLinearLayout.isClickable = true
                    contentLinearLayout.setOnClickListener(onClickListener)
                } ?: run {
                    contentLinearLayout.isClickable = false
                    contentLinearLayout.setOnClickListener(null)
                }
            }
}
