/*
 * Renders one item of a drag-to-sort quiz question inside a RecyclerView. Touching the drag handle
 * starts an ItemTouchHelper drag, and each bind numbers the row from its current adapter position.
 * The bound view holder is kept so that getIsOnRightPoition can compare the row's position with
 * the choice's expected index. While isOk is false, rows already in their expected place get the
 * accent card and the rest stay gray. Once isOk is set, every row shows the accent styling, the ok
 * icon and the description, and the drag handle is hidden.
 */
package cz.melvavan.widget

import android.os.Build
import android.util.TypedValue
import android.view.MotionEvent
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getThemeColor
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import cz.melvavan.R
import cz.melvavan.model.Choice

class QuizzSortWidget: MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    private var choice: Choice? = null
    /**
     * Set from outside to switch the row into its final state: no drag handle, ok icon and
     * description shown, accent colours.
     */
    var isOk: Boolean = false
    /**
     * Subtracted from the adapter position, so rows placed before the sortable items do not count
     * toward the displayed number or the position check.
     */
    private var startPositon: Int = 0

    private var delegate: IQuizzSortWidgetDelegate? = null
    /**
     * The holder from the latest bind; getIsOnRightPoition reads its current adapter position.
     */
    private var holder: MyDynamicWidget.DynamicViewHolder? = null

    override val viewLayoutId: Int = R.layout.widget_quizz_answer
    override var paddingTopPx: Int? = getDp(8)
    override var paddingBottomPx: Int? = getDp(8)

    fun getChoice(): Choice? = choice
    fun setChoice(v: Choice?) { choice = v }

    fun getStartPositon(): Int = startPositon
    fun setStartPositon(v: Int) { startPositon = v }

    fun getDelegate(): IQuizzSortWidgetDelegate? = delegate
    fun setDelegate(v: IQuizzSortWidgetDelegate?) { delegate = v }

    fun getHolder(): MyDynamicWidget.DynamicViewHolder? = holder
    fun setHolder(v: MyDynamicWidget.DynamicViewHolder?) { holder = v }

    override fun bindItemTouchHelper(holder: MyDynamicWidget.DynamicViewHolder, touchHelper: ItemTouchHelper?) {
        super.bindItemTouchHelper(holder, touchHelper)

        // The touch listener below starts a drag only while this flag on the holder stays set.
        holder.isDragAndDrop = true

        holder.itemView.findViewById<AppCompatImageView>(R.id.dragIconImageView).setOnTouchListener { v, event ->
            if (holder.isDragAndDrop) {
                // The drag starts as soon as the finger goes down on the handle, without waiting
                // for a long press.
                if (event != null && event.actionMasked == MotionEvent.ACTION_DOWN) {
                    touchHelper?.startDrag(holder)
                }
            }

            // Returning false leaves the touch unconsumed, so the view still gets its normal touch
            // handling.
            false
        }
    }

    override fun bindDefault(holder: MyDynamicWidget.DynamicViewHolder) {
        holder.itemView.setBackgroundColor(bgColor ?: Defaults.backgroundColor)

        holder.itemView.findViewById<LinearLayout>(R.id.contentLinearLayout).setPadding(
            paddingLeftPx ?: Defaults.paddingLeft,
            paddingTopPx ?: Defaults.paddingTop,
            paddingRightPx ?: Defaults.paddingRight,
            paddingBottomPx ?: Defaults.paddingBottom
        )

        if (this.onClickListener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val outValue = TypedValue()
                holder.itemView.context.theme?.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                holder.itemView.foreground = ContextCompat.getDrawable(holder.itemView.context, outValue.resourceId)
            }

            holder.itemView.setOnClickListener(onClickListener)
        }
    }

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        // Stored so that getIsOnRightPoition, called below and from outside, measures the row
        // where it currently sits.
        this.holder = holder

        holder.itemView.setBackgroundColor(getETColor(appContext, R.color.white))
        holder.itemView.findViewById<AppCompatImageView>(R.id.dragIconImageView).also {
            visible(it, isOk.not())
        }

        holder.itemView.findViewById<TextView>(R.id.titleTextView).setText(this.choice?.value ?: "")
        holder.itemView.findViewById<TextView>(R.id.subtitleTextView).setText(this.choice?.description)
        // Displayed number is the adapter position minus startPositon; for example, adapter
        // position 3 with startPositon 1 shows "2".
        holder.itemView.findViewById<TextView>(R.id.numberTextView).setText((holder.adapterPosition-startPositon).toString())
        holder.itemView.findViewById<AppCompatImageView>(R.id.okIconImageView).also {
            visible(it, isOk)
        }

        if (isOk)
        {
            holder.itemView.findViewById<TextView>(R.id.titleTextView).setTextColor(getThemeColor(appContext, R.attr.colorAccent))
            holder.itemView.findViewById<CardView>(R.id.cardView)?.also {
                it.setCardBackgroundColor(getThemeColor(appContext, R.attr.colorAccent))
            }
            visible(holder.itemView.findViewById<TextView>(R.id.subtitleTextView), true)
        }
        else
        {
            holder.itemView.findViewById<TextView>(R.id.titleTextView).setTextColor(getETColor(appContext, R.color.black))

            holder.itemView.findViewById<CardView>(R.id.cardView)?.also {
                it.setCardBackgroundColor(getThemeColor(appContext, R.attr.gray))
            }

            visible(holder.itemView.findViewById<TextView>(R.id.subtitleTextView), false)
            // Before the answer is accepted, a row already in its expected place is highlighted
            // with the accent card and the others stay gray.
            if (getIsOnRightPoition())
            {
                holder.itemView.findViewById<CardView>(R.id.cardView).setCardBackgroundColor(getThemeColor(appContext, R.attr.colorAccent))
            }
            else
            {
                holder.itemView.findViewById<CardView>(R.id.cardView).setCardBackgroundColor(getThemeColor(appContext, R.attr.gray))
            }
        }
    }

    /**
     * Finds the row's position from the stored holder minus startPositon, using 0 when no holder
     * has been bound. It then compares one less than that position with the choice's index, so a
     * one-based position matches a zero-based index. For example, adapter position 3 with
     * startPositon 1 gives position 2, which matches index 1. The result is false when the choice
     * or its index is null.
     */
    fun getIsOnRightPoition(): Boolean
    {
        choice?.also { _choice ->
            val position = (holder?.adapterPosition ?: 0) - startPositon
            _choice.index?.also { _index ->
                if (position-1 == _index)
                {
                    return true
                }
            }
        }

        return false
    }
}
