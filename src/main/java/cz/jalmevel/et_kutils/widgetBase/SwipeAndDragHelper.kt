/*
 * Adapts ItemTouchHelper to the widget adapter. Movement flags come from the row's isDragAndDrop
 * and the configured Type. Each drag step swaps rows in adapter.model and notifies both the
 * adapter and the delegate, and clearView reports the whole drag once. The delegate is fetched
 * through the lambda on every event, so it can change while the helper is attached.
 */
package cz.jalmevel.et_kutils.widgetBase

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import java.util.Collections

/**
 * Drag or swipe for the rows whose holder has isDragAndDrop set. A drag starts from code
 * (ItemTouchHelper.startDrag, e.g. from a handle) and moves the widget in the adapter's model,
 * only across other draggable rows.
 */
class SwipeAndDragHelper(
    private val adapter: MyDynamicWidgetRecyclerAdapter,
    private val type: Type,
    private val delegate: () -> SwipeAndDragHelperDelegate?
) : ItemTouchHelper.Callback() {

    interface SwipeAndDragHelperDelegate {
        fun onViewSwiped(position: Int)
        /** After each step of a drag; the model already has the new order. */
        fun onViewMoved(oldPosition: Int, newPosition: Int)
        /** When a drag ends: where the row started and where it was dropped. */
        fun onLastViewMoved(oldPosition: Int, newPosition: Int)
    }

    enum class Type { NONE, DRAG, SWIPE }

    /**
     * dragFrom is the first position of the current drag and dragTo the latest one. A value of -1
     * means no drag is in progress.
     */
    private var dragFrom = -1
    private var dragTo = -1

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Rows whose holder is not a DynamicViewHolder, or lacks the flag, cannot move at all.
        // DRAG allows vertical drags only, and SWIPE allows horizontal swipes in both directions.
        if ((viewHolder as? DynamicViewHolder)?.isDragAndDrop != true) return 0
        return when (type) {
            Type.DRAG -> makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
            Type.SWIPE -> makeMovementFlags(0, ItemTouchHelper.START or ItemTouchHelper.END)
            Type.NONE -> 0
        }
    }

    /**
     * A long press never starts a drag, so a drag begins only through startDrag.
     */
    override fun isLongPressDragEnabled() = false

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Refusing a target that is not draggable keeps a dragged row from passing fixed rows.
        if ((target as? DynamicViewHolder)?.isDragAndDrop != true) return false
        val from = viewHolder.bindingAdapterPosition
        val to = target.bindingAdapterPosition
        // A negative position means a holder that is no longer bound to the adapter, so the step
        // is refused.
        if (from < 0 || to < 0) return false
        // Only the first step records the start, so the drag's origin survives many swaps.
        // Dragging row 2 down through 3 to 4 gives dragFrom 2 and dragTo 4.
        if (dragFrom < 0) dragFrom = from
        dragTo = to
        Collections.swap(adapter.model, from, to)
        adapter.notifyItemMoved(from, to)
        delegate()?.onViewMoved(from, to)
        return true
    }

    /**
     * Only the delegate is told about a swipe. This helper leaves the model and the adapter
     * unchanged.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        delegate()?.onViewSwiped(viewHolder.bindingAdapterPosition)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        // clearView also runs after swipes and after drags that never moved, and dragFrom < 0
        // skips the report then. Resetting both fields lets the next drag start fresh.
        if (dragFrom >= 0) delegate()?.onLastViewMoved(dragFrom, dragTo)
        dragFrom = -1
        dragTo = -1
    }
}
