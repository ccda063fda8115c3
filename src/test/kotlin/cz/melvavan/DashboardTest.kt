/*
 * One end-to-end pass over the dashboard. It logs in with the example code, checks the header and
 * the listed sections, opens the quiz list and comes back. It then leaves the tour and confirms
 * that everything is wiped: the server's checked codes, the database sections, the prefs and the
 * stored files. It uses the JVM-wide AppDriver server, whose checkedCodes show what the app
 * reported during the run.
 */
package cz.melvavan

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import cz.jalmevel.cityguide.DB
import cz.jalmevel.et_kutils.appContext
import cz.melvavan.AppDriver.tap
import cz.melvavan.AppDriver.findText
import cz.melvavan.AppDriver.screen
import cz.melvavan.AppDriver.waitUntil
import cz.melvavan.fragment.DashboardFragment
import cz.melvavan.fragment.LoginFragment
import cz.melvavan.fragment.QuizzListFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

// tall enough for every row of the dashboard to be laid out
@Config(qualifiers = "w360dp-h1600dp")
@RunWith(RobolectricTestRunner::class)
class DashboardTest {

    /**
     * The first access starts the server and points the app at it, and later tests in this JVM
     * share it.
     */
    private val server = AppDriver.server

    @Test
    fun dashboardShowsTheTourAndLeavingItWipesEverything() {
        val activity = AppDriver.loggedIn()
        // The quiz row is waited for so the section list is laid out before any assertion.
        waitUntil { findText(activity.window.decorView, "Kvízy") != null }

        // the first section fills the header, the others are listed
        assertEquals("Toskánsko: města a vinice", activity.findViewById<TextView>(R.id.titleTextView).text.toString())
        assertEquals("12. – 19. 6. 2025", activity.findViewById<TextView>(R.id.subtitleTextView).text.toString())
        // The header image loads asynchronously after the text is shown.
        waitUntil { activity.findViewById<ImageView>(R.id.imageViewCollapsing).drawable != null }
        // The titles are given as drawn, and findText ignores case.
        for (title in listOf("INFORMACE K ZÁJEZDU", "PROGRAM ZÁJEZDU", "Místa", "Zpětná vazba", "Deníček", "Fotosoutěž"))
            assertNotNull(title, findText(activity.window.decorView, title))

        tap(activity, "Kvízy")
        waitUntil { screen(activity) is QuizzListFragment }
        // Going back from the quiz list must return to the dashboard with its rows shown again.
        activity.onBackPressedDispatcher.onBackPressed()
        waitUntil { screen(activity) is DashboardFragment && findText(activity.window.decorView, "OPUSTIT ZÁJEZD") != null }
        // The downloaded tour left files behind, which is what gives the empty check at the end
        // its meaning.
        assertTrue(appContext.filesDir.list()!!.isNotEmpty())

        // leaving asks first, then unchecks the tour and wipes the data
        tap(activity, "OPUSTIT ZÁJEZD")
        // The confirmation dialog is the latest one shown, and its positive button confirms
        // leaving.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { screen(activity) is LoginFragment }
        // Leaving unchecks the tour's code on the server, so no code remains checked.
        assertEquals(emptySet<String>(), server.checkedCodes)
        // The DAO is queried on the IO dispatcher because Room does not allow queries on the main
        // thread.
        assertEquals(0, runBlocking(Dispatchers.IO) { DB.sectionDao().getFullAllList().orEmpty().size })
        assertNull(MelvavanPrefs.tourCode)
        // -1 is the value rootGuid reads as once the prefs are cleared.
        assertEquals(-1L, MelvavanPrefs.rootGuid)
        assertTrue(appContext.filesDir.list().isNullOrEmpty())
    }
}
