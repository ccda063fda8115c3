/*
 * Builds a dialog around the shared widget-list layout. onCreateDialog inflates the layout,
 * attaches a new adapter with a vertical layout manager, and hands the layout to the subclass's
 * initDialog. Only then does it call loadData, so data fills an adapter that is already attached.
 * Each onCreateDialog replaces adapter with a new, empty one.
 */
package cz.jalmevel.et_kutils.widgetBase

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cz.melvavan.R

/**
 * A dialog showing a widget list: the subclass wraps the list's layout in the dialog it builds in
 * [initDialog] and fills [adapter] in [loadData].
 */
abstract class MyBaseDynamicWidgetDialogFragment : DialogFragment() {

    open var title: String = ""

    var adapter: MyDynamicWidgetRecyclerAdapter? = null

    open fun loadData() {
    }

    abstract fun initDialog(layout: View): Dialog

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Inflated without a parent, because the dialog built later in initDialog becomes its
        // container.
        val layout = LayoutInflater.from(requireContext()).inflate(R.layout.et_dialog_dynamic_widget, null)
        val adapter = MyDynamicWidgetRecyclerAdapter(requireContext(), MyMapperContext())
        this.adapter = adapter
        layout.findViewById<RecyclerView>(R.id.recyclerView)!!.apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
        val dialog = initDialog(layout)
        // Runs after initDialog, so the dialog exists, and before the dialog is returned for
        // showing.
        loadData()
        return dialog
    }
}
