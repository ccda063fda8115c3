/*
 * Turns sections and items into list-row widgets. Each resolve picks the widget, fills its text,
 * icon and thumbnail, and wires a click to the NavigationController. With a null controller the
 * rows do nothing when clicked.
 */
package cz.jalmevel.cityguide

import android.app.Activity
import android.graphics.Typeface
import android.text.Html
import cz.jalmevel.cityguide.constant.SectionType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.utils.TextMaker
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

/**
 * Widgets of the entries of a section list.
 */
object ListItemResolver {

    /**
     * A HEADER section is a bold title over the entries grouped under it, bigger as the first entry
     * of a list; any other section is a row that opens it.
     */
    @Suppress("UNUSED_PARAMETER")
    fun resolve(
        section: SectionFull,
        parentSection: SectionFull?,
        nc: NavigationController?,
        bigTitle: Boolean,
        a: Activity?
    ): MyDynamicWidget<DynamicViewHolder>? {
        // HEADER rows get no click listener, so they never navigate.
        if (section.type == SectionType.HEADER.value) {
            return TextWidget().apply {
                text = section.title
                textSize = (if (bigTitle) 22f else 18f).dp
                typeface = Typeface.BOLD
            }
        }
        // The subtitle is HTML; html flattens it to plain text on one line.
        return W.listItemWidget(section.title, html(section.subtitle), parentSection, section.guid).apply {
            icon = Icon(section.iconUrl)
            // The downloaded thumbnail path wins over the remote URL.
            thumbnailUrl = section.thumbnailPath?.value ?: section.thumbnailUrl
            onClickListener = { nc?.navigate(section) }
        }
    }

    /**
     * Row of an item that opens its detail; without an icon the icon slot is hidden.
     */
    fun resolve(
        item: ItemFull,
        parentSection: SectionFull?,
        nc: NavigationController?,
        subtitle: String? = null
    ): MyDynamicWidget<DynamicViewHolder>? =
        W.listItemWidget(item.title, subtitle ?: TextMaker.subtitle(item), parentSection, item.guid).apply {
            // Either the slot is hidden or an icon is set, never both, so a blank icon URL leaves
            // no empty icon space.
            if (item.iconUrl.isNullOrBlank()) hideLeftIcon = true else icon = Icon(item.iconUrl)
            thumbnailUrl = item.thumbnailPath?.value ?: item.thumbnailUrl
            onClickListener = { nc?.navigateToDetail(item, item.guid, null) }
        }

    /**
     * Null becomes empty text. For example "<b>Old</b><br>Town" renders as "Old\nTown" and then
     * becomes "OldTown", since line breaks are dropped without a space.
     */
    private fun html(text: String?) = Html.fromHtml(text.orEmpty()).toString().replace("\n", "")
}
