/*
 * Builds the profile screen as one of two widget lists, chosen anew on each call of showData: a
 * signed-out notice, or the signed-in identity's name with a single sign-out row. Signing out
 * clears NiaPrefs and the stored cards, then calls showData again, so the list is rebuilt from
 * what is left in the prefs.
 */
package cz.jalmevel.cityguide.fragment

import android.view.View
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.fragment.cards.CardContentWidget
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.NiaPrefs
import cz.jalmevel.cityguide.utils.WasteAccess
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.cityguide.widget.WasteInfoWidget
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel

/**
 * Who is signed in with the sign-in service, and signing out.
 */
class EshopProfilFragment : BaseDynamicWidgetFragmentV2() {

    override fun showData() {
        val registration = NiaPrefs.getNiaRegRes()
        w.adapter?.updateData(MyDynamicWidgetListModel().apply {
            // Both a stored registration and a current owner are needed; if either is missing, the
            // signed-out notice is shown.
            if (registration == null || WasteAccess.currentOwner() == null) {
                add(WasteInfoWidget(R.string.waste_profile_signed_out))
            } else {
                // The registration's name is shown when it has one, otherwise its id; for example,
                // a registration with a null name and id "abc" shows "abc".
                add(W.baseTextWidget(getString(R.string.waste_profile_signed_in, registration.name ?: registration.id)))
                add(CardContentWidget().apply {
                    first = true
                    last = true
                    title = getString(R.string.waste_sign_out)
                    onClickListener = View.OnClickListener { signOut() }
                })
            }
        })
    }

    private fun signOut() {
        NiaPrefs.deleteAll()
        CityguidePrefs.setCards(null)
        // Rebuilds the list straight away, so the screen reflects the cleared prefs without being
        // left.
        showData()
    }
}
