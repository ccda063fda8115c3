/*
 * Parses the block JSON array, rebuilds each Block and picks a widget for it. The app's
 * IRederCustomWidget gets the first chance, then its table hook for tables only, then the built-in
 * rendering. Built-in widgets pass through styled, which copies the current BlockConfigDefault
 * margins and colours. Blocks that carry HTML use TextWidgetWithChromeTab, with both the link
 * colour and the toolbar colour set from linkColor. The returned list keeps the order of the JSON
 * array.
 */
package cz.jalmevel.et_kutils.html.utils

import android.graphics.Typeface
import android.view.View
import android.widget.ImageView
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.GlideApp
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.html.parser.Block
import cz.jalmevel.et_kutils.html.parser.BlockType
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidgetWithChromeTab
import cz.melvavan.R
import org.json.JSONArray

/** Lets an app draw some blocks itself; null leaves the block to BlockRenderer. */
interface IRederCustomWidget {
    /**
     * Asked only for table blocks, and only after renderCustomWidget has returned null.
     */
    fun renderCustomTableWidget(block: Block): MyNoIdDynamicWidget<DynamicViewHolder>?
    fun renderCustomWidget(block: Block): MyNoIdDynamicWidget<DynamicViewHolder>?
}

/** Turns block JSON (see Block) into widgets styled by BlockConfigDefault. */
object BlockRenderer {

    /**
     * Malformed JSON makes JSONArray throw JSONException, and an unknown block type throws through
     * Block.fromJson.
     */
    fun getWidgetsFromJson(json: String, custom: IRederCustomWidget? = null): ArrayList<MyDynamicWidget<DynamicViewHolder>> {
        val array = JSONArray(json)
        val widgets = ArrayList<MyDynamicWidget<DynamicViewHolder>>()
        for (i in 0 until array.length()) {
            val block = Block.fromJson(array.getJSONObject(i))
            val widget = custom?.renderCustomWidget(block)
                ?: (if (block.type == BlockType.table) custom?.renderCustomTableWidget(block) else null)
                ?: render(block)
            widgets.add(widget)
        }
        return widgets
    }

    private fun render(block: Block): MyDynamicWidget<DynamicViewHolder> = when (block.type) {
        BlockType.header -> styled(TextWidget()).apply {
            text = block.text
            typeface = Typeface.BOLD
            // Levels 1 and 2 get 20 dp text and levels 3 to 6 get 17 dp. A level of 0, meaning
            // none was in the JSON, counts as large.
            textSize = getDp(if (block.level <= 2) 20f else 17f)
        }
        // A table's raw table HTML goes into the same HTML text widget as a paragraph.
        BlockType.paragraph, BlockType.table -> styledHtml(block)
        // Replaces the left padding that styled set with the horizontal margin plus the list
        // indent: 16 dp + 16 dp = 32 dp with the defaults.
        BlockType.list -> styledHtml(block).apply { paddingLeftPx = BlockConfigDefault.horizontalMarginPx + BlockConfigDefault.listLeftMarginPx }
        // A missing src is passed on as an empty string.
        BlockType.image -> styled(ImageBlockWidget(block.src ?: "", block.url))
        // Space blocks do not go through styled, so none of the margins or background from
        // BlockConfigDefault apply to them.
        BlockType.space -> SpaceWidget().apply { heightPx = BlockConfigDefault.spacePx }
    }

    private fun styledHtml(block: Block) = styled(TextWidgetWithChromeTab()).apply {
        text = block.text
        setLinkColor(appContext.getETColor(BlockConfigDefault.linkColor))
        setToolbarColor(appContext.getETColor(BlockConfigDefault.linkColor))
    }

    /**
     * The generic return type lets each caller keep its concrete widget type for the apply that
     * follows. Text colour is set only when the widget is a TextWidget.
     */
    private fun <W : MyNoIdDynamicWidget<DynamicViewHolder>> styled(widget: W): W = widget.apply {
        paddingLeftPx = BlockConfigDefault.horizontalMarginPx
        paddingRightPx = BlockConfigDefault.horizontalMarginPx
        paddingTopPx = BlockConfigDefault.topMarginPx
        paddingBottomPx = BlockConfigDefault.paragraphMarginPx
        // A null backgroundColor leaves bgColor null, so the row falls back to
        // Defaults.backgroundColor.
        bgColor = BlockConfigDefault.backgroundColor?.let { appContext.getETColor(it) }
        (this as? TextWidget)?.textColor = appContext.getETColor(BlockConfigDefault.textColor)
    }

    /** An image at full width; a tap opens [url], if any. */
    private class ImageBlockWidget(val src: String, val url: String?) : MyNoIdDynamicWidget<DynamicViewHolder>() {
        override val viewLayoutId: Int = R.layout.et_widget_image

        init {
            // A click listener is set only when there is a link. The link colour is read when the
            // widget is built, not when it is clicked.
            url?.let { link -> onClickListener = View.OnClickListener { ChromeTabUtils.launch(link, appContext.getETColor(BlockConfigDefault.linkColor)) } }
        }

        override fun bind(holder: DynamicViewHolder) {
            // Loads on every bind, so a reused holder shows this widget's image. fitCenter scales
            // the image to fit inside the view and keeps its aspect ratio.
            GlideApp.with(holder.itemView.context).load(src).fitCenter().into(holder.itemView.findViewById<ImageView>(R.id.imageView)!!)
        }
    }
}
