/*
 * Builds the list screen for a fragment that holds this object rather than extending it.
 * onCreateView inflates the layout, looks up the views, installs a vertical LinearLayoutManager
 * and the adapter from createAdapter, and then calls initAdditional. Bottom padding and drag
 * support are applied after initAdditional, reading scrollBarHeight and swipeAndDragHelperType, so
 * a subclass may set both there. The refresh action is kept in onRefresh and bound again when the
 * swipe layout appears, so swipeToRefresh works before or after onCreateView.
 */
package cz.jalmevel.et_kutils.widgetBase

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cz.jalmevel.et_kutils.visible
import cz.melvavan.R

/**
 * The widget-list screen of a fragment: a RecyclerView showing [adapter], a loading indicator
 * and, when [swipeAndDragHelperType] asks for it, dragging of rows.
 *
 * The fragment returns [onCreateView] from its own onCreateView and calls [loadData] once its view
 * exists. Subclasses set the screen up in [initAdditional] (it runs inside onCreateView, after the
 * views and the adapter exist) and fill the adapter in [loadData].
 * The layout ([getFragmentLayoutId]) must hold a RecyclerView `recyclerView`, a `progressBar` and a
 * `containerCoordinatorLayout`, and may hold a SwipeRefreshLayout `swipeLayout`.
 */
open class BaseWidgetProvider2 : IBaseWidgetFragment {

    var adapter: MyDynamicWidgetRecyclerAdapter? = null
    var containerCoordinatorLayout: View? = null
    var recyclerView: RecyclerView? = null
        private set
    private var progressBar: View? = null

    /** The screen's root view (the layout's root). */
    var rootView: View? = null
        private set

    /** The pull-to-refresh around the list; it pulls only once [swipeToRefresh] gave it an action. */
    var swipeLayout: SwipeRefreshLayout? = null
        private set
    private var onRefresh: (() -> Unit)? = null

    /** Pulling the list down runs [onRefresh]; may be called before the view exists. */
    fun swipeToRefresh(onRefresh: () -> Unit) {
        this.onRefresh = onRefresh
        bindRefresh()
    }

    private fun bindRefresh() {
        // With no action the swipe layout is disabled, so pulling does nothing. Without a
        // swipeLayout in the layout, both lines do nothing.
        swipeLayout?.isEnabled = onRefresh != null
        swipeLayout?.setOnRefreshListener { onRefresh?.invoke() }
    }

    /** Extra space below the last row (e.g. for a bottom bar), in px. */
    var scrollBarHeight: Int = 0

    /**
     * The JvmName keeps this from clashing with the property's own setter on the JVM.
     */
    @JvmName("setScrollBarHeightFn") fun setScrollBarHeight(px: Int) { scrollBarHeight = px }

    var swipeAndDragHelperDelegate: SwipeAndDragHelper.SwipeAndDragHelperDelegate? = null
    var swipeAndDragHelperType = SwipeAndDragHelper.Type.NONE

    open fun getFragmentLayoutId(): Int = R.layout.et_fragment_dynamic_widget

    /**
     * Called only after recyclerView is assigned in onCreateView. Called earlier, the !! throws.
     */
    open fun createAdapter(): MyDynamicWidgetRecyclerAdapter = MyDynamicWidgetRecyclerAdapter(recyclerView!!.context, MyMapperContext())

    open fun initAdditional() {
    }

    open fun loadData() {
    }

    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?): View {
        val root = inflater.inflate(getFragmentLayoutId(), container, false)
        rootView = root
        swipeLayout = root.findViewById(R.id.swipeLayout)
        // Applies an action given through swipeToRefresh before the view existed.
        bindRefresh()
        containerCoordinatorLayout = root.findViewById(R.id.containerCoordinatorLayout)
        progressBar = root.findViewById(R.id.progressBar)
        // The layout must contain recyclerView or the !! throws. The other lookups are left null
        // when their view is absent.
        val list = root.findViewById<RecyclerView>(R.id.recyclerView)!!
        recyclerView = list
        val adapter = createAdapter()
        this.adapter = adapter
        list.layoutManager = LinearLayoutManager(root.context)
        list.adapter = adapter

        // Runs after the adapter and layout manager are set, so it may configure both. It also
        // runs before the padding and drag setup below, so values it sets for those take effect.
        initAdditional()

        // With clipToPadding off, a bottom padding of scrollBarHeight lets the last row scroll
        // clear of a bottom bar while rows still draw under it. For example, 56 leaves 56 px of
        // blank space after the last row. The left, top and right padding are kept.
        list.clipToPadding = false
        list.setPadding(list.paddingLeft, list.paddingTop, list.paddingRight, scrollBarHeight)
        if (swipeAndDragHelperType != SwipeAndDragHelper.Type.NONE) {
            // The delegate is passed as a lambda that is read at each event, so
            // swipeAndDragHelperDelegate may be set or replaced later.
            val helper = ItemTouchHelper(SwipeAndDragHelper(adapter, swipeAndDragHelperType) { swipeAndDragHelperDelegate })
            helper.attachToRecyclerView(list)
            // The adapter passes this helper to each widget's bindItemTouchHelper, so rows can
            // start drags from code.
            adapter.touchHelper = helper
        }
        return root
    }

    /**
     * Only showLoading belongs to IBaseWidgetFragment. hideLoading is called on this class
     * directly.
     */
    override fun showLoading() {
        visible(progressBar, true)
    }

    fun hideLoading() {
        visible(progressBar, false)
    }
}
