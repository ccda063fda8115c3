package cz.jalmevel.cityguide.utils

import android.text.Html
import cz.jalmevel.cityguide.model.ItemFull

/**
 * Texts shown for an item in lists.
 */
object TextMaker {
    /**
     * The item's subtitle as plain text (the tour may give it as HTML).
     */
    fun subtitle(item: ItemFull): String? =
        item.subtitle?.let { Html.fromHtml(it).toString().trim() }
}
