/*
 * Hosts the app's screens on a navigation controller bound to the container view, replacing the
 * base activity's navigator. When the app starts, it sets HTML block spacing, then sends the user
 * to login when no root guid is stored; otherwise it makes sure the dashboard exists and opens a
 * detail screen if a positive guid or a non-empty URL was given.
 */
package cz.melvavan

import android.os.Bundle
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.html.utils.BlockConfigDefault

class MelvavanMainActivity: MainActivity() {

    override val navigator: MelvavanNavigationController =
        MelvavanNavigationController(supportFragmentManager, R.id.container)


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        visibleProgressBar(false)
    }

    override fun initApp(guid: Long?, url: String?, itemType: Int?, ticketId: String?, surveyId: String?) {
        BlockConfigDefault.listLeftMarginPx = getDp(16)
        BlockConfigDefault.spacePx = getDp(8)
        // A root guid of -1 means none has been stored, so the user has to log in first.
        if (MelvavanPrefs.rootGuid == -1L) {
            navigator.navigateToLogin()
        } else {
            // This check keeps a second dashboard from being added when the dashboard is already
            // there.
            if (navigator.isDashboardAdded().not()) {
                initDashboard()
            }
            // The guid takes precedence over the URL; a URL is used only when the guid is null or
            // not positive.
            if (guid != null && guid > 0L) {
                navigateToDetail(guid)
            } else if (url.isNullOrEmpty().not()) {
                navigateToDetail(url = url)
            }
        }
    }
}
