/*
 * Binds a list of widgets to RecyclerView rows by letting each widget create and bind its own
 * holder. View types are assigned lazily: the first widget seen for each pair of class and layout
 * is stored, and its index becomes the type. onCreateViewHolder can then ask that stored widget to
 * inflate. updateData replaces the model as a whole, while SwipeAndDragHelper reorders it in
 * place.
 */
package cz.jalmevel.et_kutils.widgetBase

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder

/** What the adapter hands widgets to map their data; it carries nothing of its own yet. */
class MyMapperContext

/**
 * Shows a [MyDynamicWidgetListModel]. Widgets of one class and layout share a view type, so
 * holders are reused only between widgets that build them the same way.
 */
@Suppress("UNUSED_PARAMETER")
class MyDynamicWidgetRecyclerAdapter(context: Context, mapper: MyMapperContext) : RecyclerView.Adapter<DynamicViewHolder>() {

    var model = MyDynamicWidgetListModel()
        private set

    /** Given to the widgets' bindItemTouchHelper; set when the list allows dragging. */
    var touchHelper: ItemTouchHelper? = null

    /**
     * Never cleared, so types stay stable across updateData. A ButtonWidget followed by two
     * TextWidgets with the same layout gives types 0, 1, 1.
     */
    private val viewTypes = ArrayList<MyDynamicWidget<*>>()

    fun updateData(model: MyDynamicWidgetListModel) {
        this.model = model
        notifyDataSetChanged()
    }

    /** Binds [widget] again, if it is in the list. */
    fun updateWidget(widget: MyDynamicWidget<*>) {
        // Matches by identity, so a distinct widget that is merely equal is not found and nothing
        // is refreshed.
        val position = model.indexOfFirst { it === widget }
        if (position >= 0) notifyItemChanged(position)
    }

    override fun getItemCount() = model.size

    override fun getItemViewType(position: Int): Int {
        val widget = model[position]
        // Two widgets of one class with different layouts get different types, so a holder
        // inflated from one layout is never bound by the other widget.
        val type = viewTypes.indexOfFirst { it.javaClass == widget.javaClass && it.getViewLayoutId() == widget.getViewLayoutId() }
        if (type >= 0) return type
        viewTypes.add(widget)
        return viewTypes.size - 1
    }

    /**
     * The stored widget only inflates the view. Binding always uses the widget at the row's
     * position.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DynamicViewHolder = widget(viewTypes[viewType]).getViewHolder(parent)

    override fun onBindViewHolder(holder: DynamicViewHolder, position: Int) {
        val widget = widget(model[position])
        // The touch helper is bound before bindView, so bind overrides run with isDragAndDrop
        // already set.
        widget.bindItemTouchHelper(holder, touchHelper)
        widget.bindView(holder)
    }

    /**
     * Every widget is treated as taking a plain DynamicViewHolder, because that is the adapter's
     * holder type. The cast is unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    private fun widget(w: MyDynamicWidget<*>) = w as MyDynamicWidget<DynamicViewHolder>
}
