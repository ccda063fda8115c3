/*
 * Helpers shared by the app's Robolectric tests. They start a local TourServer and aim the app's
 * URLs at it, reset the prefs and database, pump the main looper until a condition holds, switch
 * the emulated network, and find and tap views by their text. Most helpers end in waitUntil,
 * because a tap only queues work on the main looper and on background threads. Tests that share
 * the lazy server call reset afterwards so one test's tour does not leak into the next.
 */
package cz.melvavan

import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import cz.jalmevel.cityguide.DB
import cz.jalmevel.cityguide.c
import cz.jalmevel.et_kutils.appContext
import cz.melvavan.fragment.DashboardFragment
import cz.melvavan.fragment.MelvavanDetailFragment
import cz.melvavan.fragment.MelvavanRatingDialog
import cz.melvavan.tourserver.TourServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * Drives the app as a traveller does, against the stand-in tour server on 127.0.0.1.
 */
object AppDriver {

    /**
     * The stand-in server of this JVM: the app builds its API client once, against the first URL
     * it is given.
     */
    val server: TourServer by lazy { startServer() }

    /** Starts a stand-in server and points the app's API, tour and notification URLs at it. */
    fun startServer(): TourServer {
        // The base URL ends in a slash, so "data/" and "notification/" are appended directly.
        val server = TourServer()
        val base = server.start()
        MelvavanClient.conf.melvavanApi = base
        c.preparatorUrl = base + "data/"
        c.notificationUrl = base + "notification/"
        return server
    }

    /** Forgets the tour: the app's prefs and database outlive a test in this JVM (several tests in one class). */
    fun reset() {
        MelvavanPrefs.deleteAll()
        // Room does not allow clearAllTables on the main thread, so it runs on its own thread. The
        // join keeps reset from returning before the tables are empty.
        Thread { DB.clearAllTables() }.apply { start() }.join()
    }

    /** Runs the main looper until the condition holds: network and database work run on other threads. */
    fun waitUntil(seconds: Int = 30, condition: () -> Boolean) {
        // Deadline in milliseconds: the default of 30 seconds is 30000 ms after now.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            // idle runs everything posted to the main looper so far, including results that other
            // threads have posted back. The condition is checked after each pass.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            // The pause gives background threads time to post their results before the next pass.
            Thread.sleep(50)
        }
    }

    /**
     * The device's network: none, or a validated Wi-Fi, which WorkManager's network constraints
     * ask for (Robolectric's default network is not validated).
     */
    fun network(up: Boolean) {
        val manager = appContext.getSystemService(ConnectivityManager::class.java)
        val connectivity = shadowOf(manager)
        // A null active network info means no network at all.
        if (!up) return connectivity.setActiveNetworkInfo(null)
        // A connected Wi-Fi network that reports itself available.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // Marks the active network as validated and tells the registered network callbacks, so
        // listeners that wait for a validated network see the change.
        val capabilities = ShadowNetworkCapabilities.newInstance().apply { shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
        connectivity.setNetworkCapabilities(manager.activeNetwork, capabilities)
        connectivity.networkCallbacks.forEach { it.onCapabilitiesChanged(manager.activeNetwork!!, capabilities) }
    }

    /**
     * The fragment in R.id.container is the screen currently shown.
     */
    fun screen(activity: MelvavanMainActivity): Fragment? =
        activity.supportFragmentManager.findFragmentById(R.id.container)

    /** The view that shows the text (as typed, whatever the case it is drawn in). */
    fun findText(view: View, text: String): View? = when {
        // Depth first, returning the first match in child order. The comparison ignores case
        // because a label may be drawn in upper case.
        view is TextView && view.text.toString().equals(text, ignoreCase = true) -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
        else -> null
    }

    /** Taps the view that shows the text, or its nearest clickable parent. */
    fun tap(activity: MelvavanMainActivity, text: String) {
        var row = findText(activity.window.decorView, text)
        // Climbs from the matched view to the first ancestor with a click listener. If the text is
        // not shown or no ancestor is clickable, row ends null and the !! below throws.
        while (row != null && !row.hasOnClickListeners()) row = row.parent as? View
        row!!.performClick()
    }

    /** Gives the place of the open detail the stars through its rating dialog (HODNOTIT, Odeslat). */
    fun rate(detail: MelvavanDetailFragment, stars: Float) {
        detail.requireView().findViewById<View>(R.id.ratingButton).performClick()
        // The dialog fragment is added asynchronously, so this waits until its dialog exists and
        // the rating bar is inflated.
        waitUntil { (detail.childFragmentManager.findFragmentByTag("rating_dialog") as? MelvavanRatingDialog)?.dialog?.findViewById<RatingBar>(R.id.ratingBar) != null }
        val dialog = detail.childFragmentManager.findFragmentByTag("rating_dialog") as MelvavanRatingDialog
        dialog.dialog!!.findViewById<RatingBar>(R.id.ratingBar)!!.rating = stars
        (dialog.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button sends the rating and dismisses the dialog, which removes the
        // fragment.
        waitUntil { !dialog.isAdded }
    }

    /** Starts the app and logs in with the example tour's code: the dashboard shows the tour. */
    fun loggedIn(): MelvavanMainActivity {
        // setup takes the activity through create, start and resume.
        val activity = Robolectric.buildActivity(MelvavanMainActivity::class.java).setup().get()
        logIn(activity, "ABC123")
        // The dashboard title is filled only once the tour has been downloaded, so a non-empty
        // title marks the end of login.
        waitUntil { (screen(activity) as? DashboardFragment)?.view?.findViewById<TextView>(R.id.titleTextView)?.text?.isNotEmpty() == true }
        return activity
    }

    /** Types the code on the login screen and taps the download button. */
    fun logIn(activity: MelvavanMainActivity, code: String) {
        activity.findViewById<EditText>(R.id.loginEditText).setText(code)
        activity.findViewById<View>(R.id.downloadButton).performClick()
    }
}
