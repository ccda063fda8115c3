/*
 * Shows the app's screens by replacing the fragment in a single container, and most routes add
 * that change to the back stack so Back returns to the previous screen. It extends
 * NavigationController, overriding the section-map, detail and URL entry points with this app's
 * fragments and adding login, quiz, diary-note and rating-dialog routes. URL navigation parses the
 * link with SchemeHandler, then lets MelvavanSchemeHandler choose a leave dialog, a special action
 * or a section fragment. Several routes do nothing when the container already holds the target
 * fragment type.
 */
package cz.melvavan

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.NavigationController
import cz.jalmevel.cityguide.ParsedUrl
import cz.jalmevel.cityguide.SchemeHandler
import cz.jalmevel.cityguide.fragment.MapBoxMapFragment
import cz.jalmevel.cityguide.fragment.SectionMapFragmentOld
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.melvavan.fragment.DiaryNoteFragment
import cz.melvavan.fragment.IRatingDelegate
import cz.melvavan.fragment.LoginFragment
import cz.melvavan.fragment.MelvavanDetailFragment
import cz.melvavan.fragment.MelvavanRatingDialog
import cz.melvavan.fragment.MelvavanSectionMapFragment
import cz.melvavan.fragment.QuizzFragment
import cz.melvavan.model.Diary

import java.util.ArrayList

class MelvavanNavigationController(fragmentManager: FragmentManager, containerId: Int) : NavigationController(fragmentManager, containerId) {

    override fun navigateToSectionMapFragment(items: ArrayList<ItemFull>?, itemGuids: ArrayList<Long>?, sectionTitle: String, sectionColor: Int?, path: String?) {
        // Both branches yield a MapBoxMapFragment built from the same items, guids, title, color
        // and path; c.useOldMapComponent picks which one.
        var fragment : MapBoxMapFragment = if (c.useOldMapComponent) {
            SectionMapFragmentOld.newInstance(items, itemGuids, sectionTitle, sectionColor, path = path)
        } else {
            MelvavanSectionMapFragment.newInstance(items, itemGuids, sectionTitle = sectionTitle, sectionColor = sectionColor, path = path)
        }
        // commitAllowingStateLoss lets the replace run even after the host's state was saved,
        // though the change may be lost if the activity is recreated.
        fragmentManager.beginTransaction()
                .addToBackStack(null)
                .replace(R.id.container, fragment, "SectionMapFragment")
                .commitAllowingStateLoss()
    }

    /**
     * Opens details for a list of guids with no single item, so the default section color is used.
     */
    fun navigateToDetailItems(itemsGuid: ArrayList<Long>?) {
        fragmentManager.beginTransaction()
            .addToBackStack(null)
            .replace(R.id.container, MelvavanDetailFragment.newInstance(null, null, etColor(R.color.defaultSectionColor), itemsGuid = itemsGuid), "DetailFragment")
            .commitAllowingStateLoss()
    }

    override fun navigateToDetail(item: ItemFull?, itemGuid: Long?, sectionColor: Int?, sharable: Boolean?) {
        fragmentManager.beginTransaction()
                .addToBackStack(null)
                .replace(R.id.container, MelvavanDetailFragment.newInstance(item, itemGuid, sectionColor = sectionColor ?: etColor(R.color.defaultSectionColor)), "DetailFragment")
                .commitAllowingStateLoss()
    }

    /**
     * Overload that also passes noteActionUrl to the detail fragment; that argument defaults to
     * null.
     */
    fun navigateToDetail(item: ItemFull?, itemGuid: Long?, sectionColor: Int?, noteActionUrl: String? = null) {
        fragmentManager.beginTransaction()
                .addToBackStack(null)
                .replace(R.id.container, MelvavanDetailFragment.newInstance(item, itemGuid, sectionColor ?: etColor(R.color.defaultSectionColor), noteActionUrl), "DetailFragment")
                .commitAllowingStateLoss()
    }

    override fun navigate(swc: SectionBrief?, withLeaveDialog: Boolean) {
        val data: ParsedUrl
        // A URL that parseUrl rejects throws, and the catch treats it as an outside link; a null
        // url ends navigation silently.
        try {
            data = SchemeHandler.parseUrl(swc?.url)
        } catch (e: Exception) {
            // Not an app scheme: open it outside the app
            if (swc?.url != null) {
                if (withLeaveDialog) {
                    navigateWithLeaveAppDialog(swc)
                } else {
                    // Without the leave dialog, the link opens straight away in a Chrome custom
                    // tab tinted with the primary color.
                    ChromeTabUtils.launch(swc.url!!, appContext.getETColor(R.color.primaryEtColor))
                }
            }
            return
        }
        // This check runs before handleSpecials, so a link that needs confirmation goes to the
        // leave dialog and is never passed to handleSpecials.
        if (withLeaveDialog && MelvavanSchemeHandler.shouldShowLeaveDialog(data)) {
            navigateWithLeaveAppDialog(swc)
            return
        }
        // A true result means the link was fully handled, possibly through routes on this
        // controller, which is passed in.
        if (MelvavanSchemeHandler.handleSpecials(data, this)) return
        val fm = fragmentManager
        val current = fm.findFragmentById(containerId)
        if (current?.javaClass == Fragment::class.java) return
        val transaction = fm.beginTransaction()
        // When no fragment matches the link, the method returns and the transaction it began is
        // never committed.
        val fragment = MelvavanSchemeHandler.getSectionFragment(swc, data) ?: return
        transaction.replace(containerId, fragment)
        transaction.addToBackStack(null)
        transaction.commit()
    }

    fun navigateToLogin() {
        val fm = fragmentManager
        val current = fm.findFragmentById(containerId)
        if (current?.javaClass == LoginFragment::class.java) return
        // This transaction is not added to the back stack, so Back from login does not bring back
        // the screen it replaced.
        val transaction = fm.clearStack()?.beginTransaction()
        transaction?.replace(containerId, LoginFragment())
        transaction?.commit()
    }

    fun navigateImporter() {
        val fm = fragmentManager
        val current = fm.findFragmentById(containerId)
        if (current?.javaClass == LoginFragment::class.java) return
        val transaction = fm.beginTransaction()
        transaction?.replace(containerId, LoginFragment())
        transaction?.addToBackStack(null)
        transaction?.commit()
    }

    /// Navigate to Quizz Fragment
    fun navigateToQuizzFragment(itemGuid: Long) {
        val fm = fragmentManager
        val current = fm.findFragmentById(containerId)
        // While a QuizzFragment is showing, this call does nothing, even for a different itemGuid.
        if (current?.javaClass == QuizzFragment::class.java) return
        val transaction = fm.beginTransaction()
        transaction?.replace(containerId, QuizzFragment.newInstance(itemGuid))
        transaction?.addToBackStack(null)
        transaction?.commit()

    }

    fun navigateToDiaryNoteFragment(diary: Diary? = null) {
        val fm = fragmentManager
        val current = fm.findFragmentById(containerId)
        if (current?.javaClass == DiaryNoteFragment::class.java) return
        val transaction = fm.beginTransaction()
        transaction?.replace(containerId, DiaryNoteFragment.newInstance(diary))
        transaction?.addToBackStack(null)
        transaction?.commit()
    }

    /**
     * The dialog goes into the caller's child fragment manager, so it belongs to that fragment
     * rather than to the main container.
     */
    fun navigateToRatingDialogFragment(id: String, ratingDelegate: IRatingDelegate, childFragmentManager: FragmentManager) {
        val ft = childFragmentManager.beginTransaction()
        val prev = childFragmentManager.findFragmentByTag("rating_dialog")
        // The "rating_dialog" tag both names the dialog and blocks a second one while the first is
        // present.
        if (prev != null) return
        MelvavanRatingDialog.newInstance(id, ratingDelegate).show(ft, "rating_dialog")
    }
}
