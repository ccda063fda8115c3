/*
 * Makes a screen out of a widget provider. onCreateView builds the list view through w, onResume
 * loads its data once per view, and subclasses add their widgets in showData.
 */
package cz.jalmevel.cityguide.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext

/**
 * A screen that is a list of widgets ([w]). Once the screen is shown, [w] loads its data, which by
 * default means [showData]: a screen that is replaced before it shows (a deep link opened over
 * the dashboard) loads nothing until it comes back. With [pullToRefresh] the list is pulled down to
 * load it again.
 */
open class BaseDynamicWidgetFragmentV2(private val pullToRefresh: Boolean = false) : BaseFragment() {

    open val w: BaseWidgetProvider2 = object : BaseWidgetProvider2() {
        // requireActivity throws if the adapter is created while the fragment is not attached.
        override fun createAdapter() = MyDynamicWidgetRecyclerAdapter(requireActivity(), MyMapperContext())

        override fun loadData() {
            super.loadData()
            showData()
        }
    }

    /**
     * Reset with every new view, so a screen coming back from the back stack loads again.
     */
    private var loaded = false

    /** Fills w.adapter with the screen's widgets. */
    open fun showData() {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        loaded = false
        // A pull stops the spinner at once and refills the list through showData, without going
        // through loadData.
        if (pullToRefresh) w.swipeToRefresh { w.swipeLayout?.isRefreshing = false; showData() }
        return w.onCreateView(inflater, container)
    }

    override fun onResume() {
        super.onResume()
        // Loads only on the first resume of each view. Later resumes keep what is already shown.
        if (!loaded) {
            loaded = true
            w.loadData()
        }
    }
}
