/*
 * Opens an attribute's URL in a Chrome custom tab, styled with a colour taken from the attribute
 * list. An attribute without a usable URL does nothing in normal builds but shows a message dialog
 * in dev or debug builds.
 */
package cz.melvavan.fragment

import androidx.appcompat.app.AlertDialog

import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.utils.absolutizeUrlIfConfigured
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.notBlank
import cz.melvavan.R

internal class AttributeUrlAction(
    private val attr: Attribute,
    private val attributes: List<Attribute>?,
    val fragment: MelvavanDetailFragment
) : Function0<Unit> {
    override fun invoke() {
        // A null anywhere in this chain skips the launch and reaches the run block.
        attr.url?.notBlank()?.absolutizeUrlIfConfigured()?.let {
            ChromeTabUtils.launch(
                it,
                attributes.etColor(R.color.primaryEtColor)
            )
        } ?: run {
            // requireActivity throws if the fragment is no longer attached to an activity.
            if (DevPrefs.isDevOrDebug())
                AlertDialog.Builder(
                    fragment.requireActivity(),
                    R.style.FilterDialogTheme
                ).setMessage("Atribut nema URL").create().show()
        }
    }
}
