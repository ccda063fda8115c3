/*
 * Adds a map button for an item to a widget list model. Tapping the button asks the fragment to
 * show the item on a map under the item's title.
 */
package cz.melvavan.fragment

import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.EtColorRes
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.melvavan.R

internal class ItemMapAction(
    private val skipEmptyPlace: Boolean,
    private val item: ItemFull,
    private val model: MyDynamicWidgetListModel,
    private val fragment: MelvavanDetailFragment
) : Function2<Float, Float, Unit> {

    override fun invoke(longitude: Float, latitude: Float) {
        // Only an empty-string place is skipped, and only when the flag is set; a null or
        // whitespace place still gets a button.
        if (skipEmptyPlace && item.place?.isEmpty() == true) {
            return
        }
        // For example, a place " Old Town " with title "Castle" gives "Old Town", while a place
        // equal to the title gets the generic label.
        val place = if (item.place.isNullOrBlank() || item.place == item.title)
            "Zobrazit na mapě"
        else
            item.place!!.trim()
        // A null title falls back to a fixed default.
        val title = item.title ?: "Cíl"
        model.add(W.basicButtonWidget().apply {
            iconUrl = "assets://poi"
            tintColor = EtColorRes(R.color.wrongColor)
            textColor = EtColorRes(R.color.black)
            setTitle(place)
            setOnClickListener {
                fragment.showMap(title, item)
            }
        })
    }
}
