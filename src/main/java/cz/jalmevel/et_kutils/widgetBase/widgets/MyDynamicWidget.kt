/*
 * Defines an item of the widget list that owns its layout, creates its holder and binds itself.
 * The adapter calls getViewHolder to inflate and bindView to bind. bindView applies background and
 * padding before the subclass's bind, so bind can override them. A null padding or background
 * falls back to Defaults separately for each, so a widget sets only what it changes.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.et_kutils.Defaults

/**
 * One item of a widget list: it names its layout, makes a view holder from it and binds its own
 * state into it. Paddings and [bgColor] left null take [Defaults].
 */
abstract class MyDynamicWidget<VH : MyDynamicWidget.DynamicViewHolder> {

    /**
     * The holder used by every widget unless createViewHolder returns a subclass.
     */
    open class DynamicViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /** Set for rows that may be dragged (see SwipeAndDragHelper). */
        var isDragAndDrop = false
    }

    // Subclasses override either the property or the function; the framework calls the function.
    open val viewLayoutId: Int? = null

    /**
     * Throws IllegalStateException when neither the property nor an override supplies a layout.
     * The adapter calls this when assigning view types, so such a widget fails the first time it
     * is displayed.
     */
    open fun getViewLayoutId(): Int = viewLayoutId ?: error("${javaClass.name} has no layout")

    /**
     * Null means the matching Defaults value, not zero.
     */
    open var paddingTopPx: Int? = null
    open var paddingBottomPx: Int? = null
    open var paddingLeftPx: Int? = null
    open var paddingRightPx: Int? = null

    // Setter/getter call forms of the same paddings (renamed on the JVM beside the property accessors).
    @JvmName("setPaddingTopPxFn") fun setPaddingTopPx(px: Int?) { paddingTopPx = px }
    @JvmName("setPaddingBottomPxFn") fun setPaddingBottomPx(px: Int?) { paddingBottomPx = px }
    @JvmName("setPaddingLeftPxFn") fun setPaddingLeftPx(px: Int?) { paddingLeftPx = px }
    @JvmName("setPaddingRightPxFn") fun setPaddingRightPx(px: Int?) { paddingRightPx = px }
    @JvmName("getPaddingTopPxFn") fun getPaddingTopPx(): Int? = paddingTopPx
    @JvmName("getPaddingBottomPxFn") fun getPaddingBottomPx(): Int? = paddingBottomPx
    @JvmName("getPaddingLeftPxFn") fun getPaddingLeftPx(): Int? = paddingLeftPx
    @JvmName("getPaddingRightPxFn") fun getPaddingRightPx(): Int? = paddingRightPx

    /** Background colour int of the row. */
    var bgColor: Int? = null

    @JvmName("getBgColorFn") fun getBgColor(): Int? = bgColor

    /**
     * Inflated with attachToRoot false, so RecyclerView attaches the row itself, while the parent
     * still supplies layout params.
     */
    fun getViewHolder(parent: ViewGroup): VH =
        createViewHolder(LayoutInflater.from(parent.context).inflate(getViewLayoutId(), parent, false))

    /**
     * The unchecked cast holds only when VH is DynamicViewHolder itself. A widget using a holder
     * subclass must override this, or using the result as VH throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    open fun createViewHolder(itemView: View): VH = DynamicViewHolder(itemView) as VH

    /**
     * Defaults come first and bind second, so a subclass's bind wins over the generic background
     * and padding.
     */
    fun bindView(holder: VH) {
        bindDefault(holder)
        bind(holder)
    }

    /** Background and paddings of the row. */
    open fun bindDefault(holder: VH) {
        // Background and padding are always set, so a reused holder never keeps another widget's
        // values.
        holder.itemView.setBackgroundColor(bgColor ?: Defaults.backgroundColor)
        holder.itemView.setPadding(paddingLeftPx ?: Defaults.paddingLeft, paddingTopPx ?: Defaults.paddingTop,
            paddingRightPx ?: Defaults.paddingRight, paddingBottomPx ?: Defaults.paddingBottom)
    }

    abstract fun bind(holder: VH)

    /** A row is not draggable unless an override says so. */
    open fun bindItemTouchHelper(holder: VH, touchHelper: ItemTouchHelper?) {
        // Clearing the flag on every bind keeps a reused holder from staying draggable after it
        // showed a draggable widget.
        holder.isDragAndDrop = false
    }
}
