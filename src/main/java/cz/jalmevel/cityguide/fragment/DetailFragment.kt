/*
 * Shows one item as a widget list. showData takes the item from the arguments, or sets its guid on
 * the view model and waits for the loaded item, and logic renders it. Gallery clicks and links in
 * the text open new screens through the activity's navigator.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.utils.absolutizeUrlIfConfigured
import cz.jalmevel.et_gallery.PhotoPagerFragment
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget

/**
 * The detail of one item, given whole as "ITEM_FULL" or by its guid as "ITEM_GUID".
 */
open class DetailFragment : BaseDynamicWidgetFragmentV2() {

    override fun showData() {
        // A passed item is shown at once, without the database.
        val item = arguments?.getSerializable("ITEM_FULL") as? ItemFull
        if (item != null) {
            logic(item)
        } else {
            // A missing guid reads as 0.
            viewModel.itemGuid.postValue(arguments?.getLong("ITEM_GUID"))
            // The observer lives as long as the fragment, and every non-null emission renders the
            // item again.
            viewModel.itemEager.observe(this) { if (it != null) logic(it) }
        }
    }

    /** Shows the item: its title and its text. */
    open fun logic(item: ItemFull, poiItems: List<ItemFull>? = null) {
        // prepareNavigation already ran in this resume before the data loaded, so a title set here
        // shows in the toolbar from the next resume.
        sectionTitle = item.title ?: ""
        // The body is the item's text, else its subtitle, else nothing.
        val model = MyDynamicWidgetListModel()
        model.add(TextWidget().apply { text = item.title })
        (item.text ?: item.subtitle)?.let { model.add(TextWidget().apply { text = it }) }
        w.adapter?.updateData(model)
        // The loading indicator hides only once the data is in.
        w.hideLoading()
    }

    open fun showMap(title: String, item: ItemFull) {
        // The map gets only this one item.
        navigator?.navigateToSectionMapFragment(arrayListOf(item), sectionTitle = title, sectionColor = sectionColor)
    }

    /** Opens the gallery of the photos at the one with the id. */
    fun getOpenGalleryClickListener(photos: List<PhotoPagerFragment.Photo>, startPhotoId: Long) = View.OnClickListener {
        // Without a navigator the click does nothing.
        val nav = navigator ?: return@OnClickListener
        nav.fragmentManager.beginTransaction()
            .addToBackStack(null)
            .replace(nav.containerId, PhotoPagerFragment.newInstance(ArrayList(photos), startPhotoId))
            .commit()
    }

    /** A link in the text goes through the navigator like a section link (app screens, phone, web). */
    fun openLink(url: String, index: Int): Boolean {
        val nav = navigator ?: return false
        // A relative link is made absolute when a base URL is configured, else it is used as
        // given. Returns true once the link is handed over.
        nav.navigate(SectionBrief().apply { this.url = url.absolutizeUrlIfConfigured() ?: url })
        return true
    }
}
