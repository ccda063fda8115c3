/*
 * Runs a short HTML page through HTMLParser into a serialised form and then through BlockRenderer
 * into widgets, with a custom renderer that takes over image blocks. Checks the kind and text of
 * each widget in order. Entities are decoded, inline bold stays as markup, and list items become
 * bulleted lines joined by <br>. The linked image reaches the custom renderer with both its src
 * and the surrounding link's href, and hr becomes a space widget.
 */
package cz.jalmevel.et_kutils.html

import cz.jalmevel.et_kutils.html.parser.Block
import cz.jalmevel.et_kutils.html.parser.BlockType
import cz.jalmevel.et_kutils.html.parser.HTMLParser
import cz.jalmevel.et_kutils.html.utils.BlockRenderer
import cz.jalmevel.et_kutils.html.utils.IRederCustomWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidgetWithChromeTab
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HtmlBlocksTest {

    @Test
    fun htmlBecomesBlocksAndBlocksBecomeWidgets() {
        val html = """<h2>Den 1 &ndash; Řím</h2><p>Sraz v <b>8:00</b>.</p>
            <ul><li>pas</li><li>deštník</li></ul><a href="https://example.com/forum"><img src="forum.jpg" alt="Forum"></a><hr>"""
        val custom = TextWidget()
        var image: Block? = null

        // The callback hands back the custom widget only for image blocks and records the block.
        // Returning null leaves every other block to the default rendering.
        val widgets = BlockRenderer.getWidgetsFromJson(HTMLParser().parseToString(html), object : IRederCustomWidget {
            override fun renderCustomTableWidget(block: Block): MyNoIdDynamicWidget<DynamicViewHolder>? = null
            override fun renderCustomWidget(block: Block): MyNoIdDynamicWidget<DynamicViewHolder>? =
                if (block.type == BlockType.image) custom.also { image = block } else null
        })

        // The heading becomes a plain TextWidget, while the paragraph and the list become
        // TextWidgetWithChromeTab.
        assertEquals(listOf(TextWidget::class.java, TextWidgetWithChromeTab::class.java, TextWidgetWithChromeTab::class.java,
            TextWidget::class.java, SpaceWidget::class.java), widgets.map { it.javaClass })
        assertEquals("Den 1 – Řím", (widgets[0] as TextWidget).text)
        assertEquals("Sraz v <b>8:00</b>.", (widgets[1] as TextWidget).text)
        assertEquals("• pas<br>• deštník", (widgets[2] as TextWidget).text)
        assertEquals(custom, widgets[3])
        assertEquals("forum.jpg", image?.src)
        assertEquals("https://example.com/forum", image?.url)
    }
}
