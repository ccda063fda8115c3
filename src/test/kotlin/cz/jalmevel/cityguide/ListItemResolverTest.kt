/*
 * Checks that ListItemResolver.resolve turns a HEADER section into a TextWidget title and any
 * other section into a ListItemWidgetV2. The row's subtitle has its HTML removed. Clicking a bound
 * row sends the section to the NavigationController and marks its icon state OPEN. navigate is
 * overridden to record calls instead of changing fragments.
 */
package cz.jalmevel.cityguide

import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.constant.SectionType
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.utils.IconStateType
import cz.jalmevel.cityguide.widget.ListItemWidgetV2
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListItemResolverTest {

    @Test
    fun headerSectionIsATitleOtherSectionIsARowThatOpensIt() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val opened = mutableListOf<SectionBrief?>()
        // Records each navigate call instead of changing fragments, so the test can check which
        // section a click opened.
        val nc = object : NavigationController(activity.supportFragmentManager, 1) {
            override fun navigate(swc: SectionBrief?, withLeaveDialog: Boolean) {
                opened.add(swc)
            }
        }
        val header = SectionFull().apply { guid = 1; type = SectionType.HEADER.value; title = "Program" }
        // The subtitle is HTML. The assertion below expects the tags removed and only "Město"
        // left.
        val plain = SectionFull().apply { guid = 2; title = "Florencie"; subtitle = "<b>Město</b>" }

        val title = ListItemResolver.resolve(header, null, nc, true, activity)
        assertEquals("Program", (title as TextWidget).text)

        val row = ListItemResolver.resolve(plain, null, nc, false, activity) as ListItemWidgetV2
        assertEquals("Město", row.subtitle)
        val holder = row.getViewHolder(FrameLayout(activity))
        // The click listener is set only when the row is bound, so the view has to be bound before
        // performClick.
        row.bindView(holder)
        holder.itemView.performClick()
        assertEquals(listOf<SectionBrief?>(plain), opened)
        // The click also updates the icon state kept for that guid.
        assertEquals(IconStateType.OPEN, IconStateType.getStateForItem(plain.guid))
    }
}
