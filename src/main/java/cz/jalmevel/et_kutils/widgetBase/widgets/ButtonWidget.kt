/*
 * A row with a single button whose text, colours, position and enabled state are applied from the
 * widget's fields on each bind. The row view is made non-clickable, and the widget's
 * onClickListener goes to the button instead. The last bound holder is kept so buttonEnable can
 * update the visible button without a rebind.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import androidx.annotation.ColorRes
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.melvavan.R

/** A button row; the click listener goes to the button, which is dimmed while disabled. */
class ButtonWidget : MyNoIdDynamicWidget<DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.et_widget_button

    /**
     * isEnable, enable and setEnable all read and write this one flag. The JvmNames keep their JVM
     * accessors from clashing.
     */
    @get:JvmName("isEnableProp")
    @set:JvmName("setIsEnableProp")
    var isEnable: Boolean = true

    var enable: Boolean
        get() = isEnable
        set(value) { isEnable = value }

    @JvmName("setEnableFn") fun setEnable(enable: Boolean) { isEnable = enable }

    var text: String? = null

    @JvmName("setTextFn") fun setText(text: String) { this.text = text }

    @ColorRes
    private var textColorRes: Int? = null

    fun setTextColor(@ColorRes res: Int) { textColorRes = res }

    /** Where the button sits in its row. */
    var gravity: Int = Gravity.CENTER

    @ColorRes
    var backgroundButtonColorRes: Int? = null

    /**
     * The holder from the latest bind, and null until the first bind.
     */
    private var lastHolder: DynamicViewHolder? = null

    /** Enables or disables the button, on screen at once. */
    fun buttonEnable(enable: Boolean) {
        isEnable = enable
        // Before the first bind only the flag changes, and bind applies it later.
        lastHolder?.let { bindButton(it.itemView.findViewById(R.id.button)!!) }
    }

    override fun bind(holder: DynamicViewHolder) {
        lastHolder = holder
        // Clears any listener left on the reused row view, so only the button reacts to taps.
        holder.itemView.setOnClickListener(null)
        holder.itemView.isClickable = false
        val button = holder.itemView.findViewById<Button>(R.id.button)!!
        button.text = text
        textColorRes?.let { button.setTextColor(appContext.getETColor(it)) }
        backgroundButtonColorRes?.let { button.setBackgroundColor(appContext.getETColor(it)) }
        (button.layoutParams as FrameLayout.LayoutParams).gravity = gravity
        button.setOnClickListener(onClickListener)
        bindButton(button)
    }

    private fun bindButton(button: Button) {
        button.isEnabled = isEnable
        // A disabled button draws at half opacity, alpha 0.5, and an enabled one at full opacity.
        button.alpha = if (isEnable) 1f else 0.5f
    }
}
