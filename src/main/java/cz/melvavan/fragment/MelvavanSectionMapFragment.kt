/*
 * Subclasses the section map so that any item detail opened from it is flagged as coming from the
 * map. Its factory writes all section data into the argument Bundle under fixed string keys for
 * the base class to read. Optional values are written only when present, so a missing key marks an
 * absent value.
 */
package cz.melvavan.fragment

import android.os.Bundle
import cz.jalmevel.cityguide.fragment.SectionMapFragment
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.melvavan.R

class MelvavanSectionMapFragment : SectionMapFragment() {

    /**
     * Passes fromMap = true so the detail screen knows the map opened it.
     */
    override fun getDetailFragment(item: ItemFull): MelvavanDetailFragment {
        return MelvavanDetailFragment.newInstance(item, fromMap = true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        fun newInstance(items : ArrayList<ItemFull>? = null,
                        itemGuids: ArrayList<Long>? = null,
                        sectionGuid: Long? = null,
                        sectionTitle : String,
                        sectionColor : Int?,
                        path : String? = null,
                        mhdUrl: String? = null,
                        parkingUrl: String? = null,
                        showRefreshButton:Boolean = false) : MelvavanSectionMapFragment {

            return MelvavanSectionMapFragment().apply {
                arguments = Bundle().apply {
                    // A null sectionColor falls back to the primary color resolved through
                    // appContext, so SECTION_COLOR is always set.
                    putInt("SECTION_COLOR", sectionColor ?: appContext.getETColor( R.color.primaryEtColor))

                    // itemGuids wins over items. For example, with itemGuids null and items
                    // holding guids 5 and 7, ITEM_GUIDS becomes [5, 7]. If both are null or items
                    // is empty, the key is left out.
                    if (itemGuids != null) {
                        putLongArray("ITEM_GUIDS", itemGuids.toLongArray())
                    } else {
                        val guidsOfItems = ArrayList<Long>()
                        items?.forEach {
                            guidsOfItems.add(it.guid)
                        }
                        if (guidsOfItems.size > 0) {
                            putLongArray("ITEM_GUIDS", guidsOfItems.toLongArray())
                        }
                    }
                    // The nullable values are stored only when non-null, so a reader sees the key
                    // as missing rather than holding a default.
                    sectionGuid?.let { putLong("SECTION_GUID", it) }
                    path?.let { putString("PATH", it) }
                    putString("SECTION_TITLE", sectionTitle)
                    // Written every time, with false when the caller gives no value.
                    putBoolean("SHOW_REFRESH_BUTTON",showRefreshButton)
                    mhdUrl?.let {putString("MHD_URL",it )}
                    parkingUrl?.let {putString("PARKING_URL", it )}
                }
            }
        }
    }
}
