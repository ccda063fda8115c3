/*
 * Binds one TextView from plain fields, and each bind resets every style property. A recycled view
 * therefore carries nothing over from a previous widget. Subclasses such as
 * TextWidgetWithChromeTab call this bind first and then adjust the same view.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import androidx.core.view.ViewCompat
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.melvavan.R

/** A row of text. Sizes are in px, [textColor] is a colour int, [typeface] a Typeface style. */
open class TextWidget : MyNoIdDynamicWidget<DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.et_widget_text

    var text: String? = null
    var textSize: Float = getDp(15f)
    var textColor: Int = Color.BLACK
    var typeface: Int? = null
    var gravity: Int = Gravity.START
    /** Read out as a heading by screen readers. */
    var accessibilityIsHeader: Boolean = false
    private var linespacingMultiplier = 1f

    @JvmName("setTextFn") fun setText(text: String) { this.text = text }
    @JvmName("setTextSizeFn") fun setTextSize(px: Float) { textSize = px }
    @JvmName("setTextColorFn") fun setTextColor(color: Int) { textColor = color }
    @JvmName("setTypefaceFn") fun setTypeface(style: Int) { typeface = style }
    fun setLinespacingMultiplier(multiplier: Float) { linespacingMultiplier = multiplier }

    override fun bind(holder: DynamicViewHolder) {
        val view = holder.itemView.findViewById<TextView>(R.id.textView)!!
        view.text = text
        // COMPLEX_UNIT_PX means textSize is applied as raw pixels, with no further scaling by
        // density or font scale.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        view.setTextColor(textColor)
        // The style is applied on Typeface.DEFAULT, and a null typeface falls back to NORMAL.
        view.setTypeface(Typeface.DEFAULT, typeface ?: Typeface.NORMAL)
        view.gravity = gravity
        // An extra spacing of 0 with the multiplier means the default of 1 gives normal line
        // spacing.
        view.setLineSpacing(0f, linespacingMultiplier)
        // ViewCompat sets the heading flag on every bind, so false also clears a flag left by an
        // earlier bind.
        ViewCompat.setAccessibilityHeading(view, accessibilityIsHeader)
    }
}
