/*
 * Builds the diary screen: a menu row, a header, then one row per stored diary, sorted by index
 * and framed by thin separators. showData rebuilds the whole widget list from MelvavanPrefs each
 * time it runs, including after a row is deleted. It hands that list to the adapter of the
 * provider w. Dragging a row renumbers every diary's index and saves the list back to
 * MelvavanPrefs, so the next showData sorts the rows the same way. The menu row toggles edit mode
 * on all diary rows, opens the note editor, or starts the PDF activity.
 */
package cz.melvavan.fragment

import android.content.Intent
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.fragment.BaseDynamicWidgetFragmentV2
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext
import cz.jalmevel.et_kutils.widgetBase.SwipeAndDragHelper
import cz.melvavan.PdfActivity2
import cz.melvavan.MelvavanNavigationController
import cz.melvavan.MelvavanPrefs
import cz.melvavan.model.Diary
import cz.melvavan.widget.DiaryListWidget
import cz.melvavan.widget.DiaryMenuWidget
import cz.melvavan.widget.IDiaryListWidget
import cz.melvavan.widget.IDiaryMenuWidget
import cz.melvavan.widget.MelvavanW

/**
 * Lists the diary notes stored in MelvavanPrefs, ordered by their index. Rows can be reordered by
 * dragging, and the new order is saved.
 */
class DiaryFragment : BaseDynamicWidgetFragmentV2() {

    override var sectionTitle: String = "Deníček"

    /**
     * Recycler provider: it sets up drag reordering, and its loadData ends by drawing the list
     * through showData.
     */
    override val w = object : BaseWidgetProvider2() {
        override fun createAdapter(): MyDynamicWidgetRecyclerAdapter {
            return MyDynamicWidgetRecyclerAdapter(activity!!, MyMapperContext())
        }

        override fun initAdditional() {
            super.initAdditional()
            if (c.toolbarType != 1) {
                scrollBarHeight = 100.dp
            }
            swipeAndDragHelperDelegate = object : SwipeAndDragHelper.SwipeAndDragHelperDelegate {
                override fun onViewSwiped(position: Int) {

                }
                // Persist the new order of the diaries after a drag
                override fun onViewMoved(oldPosition: Int, newPosition: Int) {
                    // Indexes follow the order of rows in the adapter model and count only
                    // DiaryListWidget rows. Menu, header and separators are skipped, so for rows
                    // menu, header, separator, A, B, note A gets index 0 and B gets 1.
                    val reordered = ArrayList<Diary>()
                    for ((index, row) in (adapter?.model)
                        ?.filterIsInstance<DiaryListWidget>()
                        ?.withIndex()
                        ?: emptyList()) {
                        // A row without a diary still uses up an index number, but it is left out
                        // of the saved list.
                        row.diary?.index = index
                        row.diary?.let { reordered.add(it) }
                    }
                    // The stored list is replaced as a whole by the diaries found in the rows.
                    MelvavanPrefs.diaries = reordered
                }

                override fun onLastViewMoved(oldPosition: Int, newPosition: Int) {}
            }
            swipeAndDragHelperType = SwipeAndDragHelper.Type.DRAG
        }

        override fun loadData() {
            super.loadData()
            showData()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun showData() {
        super.showData()

        val res = MyDynamicWidgetListModel()

        val diaryMenu = DiaryMenuWidget()
        diaryMenu.delegate = object : IDiaryMenuWidget {
            override fun add() {
                val controller = navigator as? MelvavanNavigationController
                controller?.navigateToDiaryNoteFragment()
            }

            override fun export() {
                MelvavanPrefs.diaries
                val intent = Intent(context, PdfActivity2::class.java)
                startActivity(intent)
            }

            override fun edit() {
                // The menu flips edit mode first, and that value is then copied to every diary row
                // so all rows agree. Each row is refreshed on its own instead of rebuilding the
                // list.
                diaryMenu.editMode = !diaryMenu.editMode
                val list = w.adapter?.model?.filterIsInstance<DiaryListWidget>()
                if (list != null) {
                    for (row in list) {
                        row.editMode = diaryMenu.editMode
                        w.adapter?.updateWidget(row)
                    }
                }
                diaryMenu.refreshEditButton()
            }
        }
        res.add(diaryMenu)

        res.add(
            MelvavanW.headerWidget("Poznámky:")
        )

        val diarySep = MelvavanW.separatorWidget()
        diarySep.heightPx = 0.5f.dp.toInt()
        res.add(diarySep)

        val diaries = MelvavanPrefs.diaries
        if (diaries != null) {
            // Rows appear in ascending index order. sortedWith is stable, so diaries with equal
            // indexes keep their stored order.
            for (diary in diaries.sortedWith(Comparator { o1, o2 -> compareValues(o1.index, o2.index) })) {
                val row = DiaryListWidget()
                row.paddingTopPx = 8.dp
                row.paddingBottomPx = 8.dp

                row.diary = diary
                // A row click opens the note editor with this row's diary, while the menu's add
                // opens it with no argument.
                row.setOnClickListener {
                    (navigator as MelvavanNavigationController).navigateToDiaryNoteFragment(row.diary)
                }
                row.delegate = object : IDiaryListWidget {
                    // Once a row has deleted its diary, the whole list is rebuilt from
                    // MelvavanPrefs.
                    override fun deleted(widget: DiaryListWidget) {
                        showData()
                    }
                }
                res.add(row)
            }
        }

        val diaryBottomSep = MelvavanW.separatorWidget()
        diaryBottomSep.heightPx = 0.5f.dp.toInt()
        res.add(diaryBottomSep)

        // Replaces the adapter's content in one step; nothing is shown while the adapter does not
        // exist yet.
        w.adapter?.updateData(res)
    }

    companion object {
        fun newInstance(): DiaryFragment {
            return DiaryFragment()
        }
    }
}

/**
 * The height is larger than the width, so pages sized with these two values are taller than they
 * are wide.
 */
val PDF_PAGE_HEIGHT = 842.4
val PDF_PAGE_WIDTH = 597.6
