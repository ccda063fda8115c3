/*
 * Tests two quiz widgets outside any screen. In QuizzPairWidget the user pairs buttons value to
 * value; QuizzSortWidget rows are right when their position matches their choice's index. Views
 * come from the widgets' own getViewHolder and bindView, or from MyDynamicWidgetRecyclerAdapter
 * inside a measured RecyclerView, and clicks and drags are driven by hand. Button state is read
 * from each button's tag, compared with the widget's WRONG, UNSELECTED and PAIRED values. The main
 * looper's clock is advanced so that a wrong pair can reset.
 */
package cz.melvavan.widget

import android.os.Looper.getMainLooper
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.GridLayout
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext
import cz.jalmevel.et_kutils.widgetBase.SwipeAndDragHelper
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import cz.melvavan.R
import cz.melvavan.model.Choice
import cz.melvavan.model.Element
import cz.melvavan.model.QuizzType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class QuizzWidgetsTest {

    /**
     * Views are inflated with the app's theme.
     */
    private val context = ContextThemeWrapper(appContext, R.style.AppTheme)

    /**
     * The first value also becomes the choice's text, and values holds the whole pair, e.g. Praha
     * and Česko.
     */
    private fun choice(index: Int, vararg values: String) = Choice(index, values[0], values.toList(), "popis $index", null)

    @Test
    fun pairWidgetPairsTheTwoValuesOfAChoiceAndResetsAWrongPair() {
        val choices = listOf(choice(0, "Praha", "Česko"), choice(1, "Vídeň", "Rakousko"))
        var allSelected = 0
        val widget = QuizzPairWidget().apply {
            element = Element(QuizzType.SELECT_PAIRS, "Dvojice", null, choices)
            delegate = object : IQuizzParWidgedDelegate {
                // Counts how often the widget reports that every pair has been found.
                override fun allSelected() { allSelected++ }
            }
        }
        val holder = widget.getViewHolder(FrameLayout(context))
        widget.bindView(holder)
        // One button per value: two choices of two values give four.
        val buttons = holder.itemView.findViewById<GridLayout>(R.id.contentGridLayout)!!.children.map { it as Button }.toList()
        fun click(text: String) = buttons.first { it.text == text }.performClick()
        fun tag(text: String) = buttons.first { it.text == text }.tag

        click("Praha")
        click("Rakousko")
        // A wrong pair marks both of its buttons WRONG.
        assertEquals(widget.WRONG, tag("Praha"))
        assertEquals(widget.WRONG, tag("Rakousko"))
        click("Česko") // ignored while the wrong pair shows
        assertEquals(widget.UNSELECTED, tag("Česko"))
        // A second later both buttons are unselected again.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(widget.UNSELECTED, tag("Praha"))
        assertEquals(widget.UNSELECTED, tag("Rakousko"))

        click("Česko")
        click("Praha")
        assertEquals(widget.PAIRED, tag("Praha"))
        assertEquals(widget.PAIRED, tag("Česko"))
        // Each right pair adds its choice, in the order found.
        assertEquals(listOf(choices[0]), widget.setOfRightAnswers)
        // Not all pairs are found yet, so the delegate has not been called.
        assertEquals(0, allSelected)

        click("Vídeň")
        click("Rakousko")
        assertEquals(listOf(choices[0], choices[1]), widget.setOfRightAnswers)
        // The last pair completes the set, and the delegate is called once.
        assertEquals(1, allSelected)

        // bound again to its holder, the widget starts again with one button a value
        widget.bindView(holder)
        assertEquals(4, holder.itemView.findViewById<GridLayout>(R.id.contentGridLayout)!!.childCount)
        assertEquals(emptyList<Choice>(), widget.setOfRightAnswers)
    }

    @Test
    fun pairWidgetTakesNoValueThatOnlyStandsWithinAnother() {
        // 1 and deset come from different choices. 1 also stands within 10, yet the widget still
        // marks the pair wrong.
        val widget = QuizzPairWidget().apply { element = Element(QuizzType.SELECT_PAIRS, "Čísla", null, listOf(choice(0, "1", "jedna"), choice(1, "10", "deset"))) }
        val holder = widget.getViewHolder(FrameLayout(context))
        widget.bindView(holder)
        val buttons = holder.itemView.findViewById<GridLayout>(R.id.contentGridLayout)!!.children.map { it as Button }
        buttons.first { it.text == "1" }.performClick()
        buttons.first { it.text == "deset" }.performClick()
        assertEquals(widget.WRONG, buttons.first { it.text == "1" }.tag)
    }

    @Test
    fun sortWidgetIsRightWhenItsPositionAfterTheHeaderMatchesTheChoiceIndex() {
        // header at 0, separator at 1, then the rows: the first row after the separator is index 0
        val rows = listOf(choice(1, "B"), choice(0, "A"), choice(2, "C")).map { c ->
            QuizzSortWidget().apply {
                // Rows start after position 1. B sits at position 2 with index 1 where 0 is
                // expected, and A sits at 3 with index 0 where 1 is expected. Only C, at 4 with
                // index 2, is right.
                setStartPositon(1)
                setChoice(c)
            }
        }
        val adapter = MyDynamicWidgetRecyclerAdapter(context, MyMapperContext())
        adapter.updateData(MyDynamicWidgetListModel().apply {
            add(TextWidget().apply { text = "Seřaďte" })
            add(SpaceWidget())
            addAll(rows)
        })
        val recycler = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
            // Measured and laid out so the RecyclerView binds its rows and
            // findViewHolderForAdapterPosition can find them.
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 2400)
        }
        assertEquals(listOf(false, false, true), rows.map { it.getIsOnRightPoition() })

        // dragging the first row onto the second, as the screen's drag helper does
        var dropped: Pair<Int, Int>? = null
        // The delegate is handed over by a lambda; only the final drop is recorded.
        val helper = SwipeAndDragHelper(adapter, SwipeAndDragHelper.Type.DRAG) {
            object : SwipeAndDragHelper.SwipeAndDragHelperDelegate {
                override fun onViewSwiped(position: Int) {}
                override fun onViewMoved(oldPosition: Int, newPosition: Int) {}
                override fun onLastViewMoved(oldPosition: Int, newPosition: Int) { dropped = oldPosition to newPosition }
            }
        }
        val first = recycler.findViewHolderForAdapterPosition(2)!!
        // Position 1 is the separator, and onMove refuses it.
        assertFalse(helper.onMove(recycler, first, recycler.findViewHolderForAdapterPosition(1)!!)) // not onto the separator
        assertTrue(helper.onMove(recycler, first, recycler.findViewHolderForAdapterPosition(3)!!))
        // clearView ends the drag and reports the whole move, from 2 to 3, to onLastViewMoved.
        helper.clearView(recycler, first)
        assertEquals(2 to 3, dropped)
        // After the swap A is at 2 and B at 3, so every row is right.
        assertEquals(listOf(true, true, true), rows.map { it.getIsOnRightPoition() })
    }
}
