/*
 * Maps the app's navigation requests onto fragment transactions in one container. Section URLs go
 * through SchemeHandler. A URL that does not parse as an app link opens outside the app, after a
 * confirmation when asked. Special links are handled by SchemeHandler, and the rest become a
 * section list screen. Every screen but the dashboard goes on the back stack; the dashboard is put
 * on an emptied stack, so back from it leaves the activity.
 */
package cz.jalmevel.cityguide

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import cz.jalmevel.cityguide.fragment.DetailFragment
import cz.jalmevel.cityguide.fragment.SectionMapFragmentOld
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor

/**
 * What a navigator works on: the fragment manager and the container its screens go into.
 */
interface FragmentNavigator {
    val fragmentManager: FragmentManager
    val containerId: Int
}

/**
 * Puts the app's screens into the container. Screens are replaced and kept on the back stack,
 * except the dashboard, which is the bottom of the stack.
 */
open class NavigationController(
    override val fragmentManager: FragmentManager,
    override val containerId: Int
) : FragmentNavigator {

    /** Opens the section's URL: an app screen, a special action, or a web page outside the app. */
    open fun navigate(swc: SectionBrief?, withLeaveDialog: Boolean = RC.hasLeaveAppDialog) {
        // parseUrl throws for web pages and for null or scheme-less URLs, which sends them to the
        // outside-the-app branch.
        val data = try {
            SchemeHandler.parseUrl(swc?.url)
        } catch (e: Exception) {
            // A section without a URL does nothing.
            val url = swc?.url ?: return
            // Without the dialog, the URL is launched through ChromeTabUtils in the primary
            // colour.
            if (withLeaveDialog) navigateWithLeaveAppDialog(swc) else ChromeTabUtils.launch(url, appContext.getETColor(R.color.primaryEtColor))
            return
        }
        // Specials cover every scheme other than cityguide, so only cityguide links with an
        // unknown authority reach the list screen below.
        if (SchemeHandler.handleSpecials(data, this)) return
        // Null when there is no section or the list class cannot be created, and then nothing
        // happens.
        val fragment = SchemeHandler.getSectionFragment(swc, data) ?: return
        fragmentManager.beginTransaction().replace(containerId, fragment).addToBackStack(null).commit()
    }

    /** Puts the screen into the container, on the back stack. */
    fun navigate(fragment: Fragment) {
        fragmentManager.beginTransaction().replace(containerId, fragment).addToBackStack(null).commit()
    }

    /** Asks before the section's link leaves the app; on yes it is opened without asking again. */
    fun navigateWithLeaveAppDialog(swc: SectionBrief?) {
        // The dialog needs a context from the current screen. With no screen in the container,
        // nothing is shown.
        val context = fragmentManager.findFragmentById(containerId)?.context ?: return
        AlertDialog.Builder(context)
            .setTitle("Opustit aplikaci")
            .setMessage("Odkaz se otevře mimo aplikaci. Chcete pokračovat?")
            .setNegativeButton("Zrušit", null)
            .setPositiveButton("Pokračovat") { _, _ -> navigate(swc, false) }
            .show()
    }

    /**
     * Passing ITEM_FULL spares the detail a database lookup. commitAllowingStateLoss does not
     * throw when the state is already saved, though the transaction may then be lost on
     * recreation.
     */
    open fun navigateToDetail(item: ItemFull?, itemGuid: Long? = null, sectionColor: Int?, sharable: Boolean? = null) {
        val fragment = DetailFragment().apply {
            arguments = Bundle().apply {
                item?.let { putSerializable("ITEM_FULL", it); putLong("ITEM_GUID", it.guid) }
                // Written after the item's own guid, so an explicit itemGuid wins.
                itemGuid?.let { putLong("ITEM_GUID", it) }
                sectionColor?.let { putInt("SECTION_COLOR", it) }
            }
        }
        fragmentManager.beginTransaction().addToBackStack(null).replace(containerId, fragment, "DetailFragment").commitAllowingStateLoss()
    }

    /**
     * Like the detail, it is tagged and may be committed after the state is saved.
     */
    open fun navigateToSectionMapFragment(items: ArrayList<ItemFull>?, itemGuids: ArrayList<Long>? = null, sectionTitle: String, sectionColor: Int?, path: String? = null) {
        fragmentManager.beginTransaction()
            .addToBackStack(null)
            .replace(containerId, SectionMapFragmentOld.newInstance(items, itemGuids, sectionTitle, sectionColor, path), "SectionMapFragment")
            .commitAllowingStateLoss()
    }

    /** The dashboard (the class named by R.string.dashboard_class) on an emptied back stack. */
    fun navigateToDashboard() {
        // No dashboard is shown when its class cannot be created.
        val fragment = getFragmentX(appContext, R.string.dashboard_class, Bundle()) ?: return
        // Once the state is saved, clearStack returns null and the safe calls skip the
        // transaction. The dashboard is not added to the back stack.
        fragmentManager.clearStack()?.beginTransaction()?.replace(containerId, fragment, DASHBOARD_TAG)?.commit()
    }

    /**
     * Finds the dashboard by its tag. MainActivity.initApp uses this so that it never adds a
     * second one.
     */
    fun isDashboardAdded(): Boolean = fragmentManager.findFragmentByTag(DASHBOARD_TAG) != null

    fun clearBackstack() {
        fragmentManager.clearStack()
    }

    /** Pops the whole back stack; null once the state is saved, when no transaction may follow. */
    fun FragmentManager.clearStack(): FragmentManager? {
        if (isStateSaved) return null
        // The pop is queued like the commit that follows it, so the two run in order.
        popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        return this
    }

    companion object {
        const val DASHBOARD_TAG = "Dashboard"
    }
}
