/*
 * Fills in the tour feedback form from the dashboard, sends it to the mock server, and checks what
 * the server got and what the app remembers. Each question row is found as the parent of its title
 * text, and its RatingBar and EditText are set directly. A question left untouched is still sent,
 * with 0 stars and an empty text. Once the form is sent, MelvavanPrefs marks the current tour as
 * rated and the form gives way to a notice.
 */
package cz.melvavan

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import cz.melvavan.AppDriver.tap
import cz.melvavan.AppDriver.findText
import cz.melvavan.AppDriver.screen
import cz.melvavan.AppDriver.waitUntil
import cz.melvavan.fragment.DashboardFragment
import cz.melvavan.fragment.FeedbackFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// tall enough for every row of the dashboard and the feedback form to be laid out
@Config(qualifiers = "w360dp-h1600dp")
@RunWith(RobolectricTestRunner::class)
class TourFeedbackTest {

    private val server = AppDriver.server

    @Test
    fun starsAndTextAreSentOnceForTheTour() {
        val activity = AppDriver.loggedIn()
        waitUntil { findText(activity.window.decorView, "Zpětná vazba") != null }
        // A freshly logged-in tour is not rated yet.
        assertFalse(MelvavanPrefs.isActualTourRated())

        tap(activity, "Zpětná vazba")
        waitUntil { screen(activity) is FeedbackFragment && findText(activity.window.decorView, "Doprava") != null }
        // The parent of a title is the row holding that question's stars and text field.
        fun question(title: String) = findText(activity.window.decorView, title)!!.parent as View
        question("Ubytování").findViewById<RatingBar>(R.id.ratingBar).rating = 5f
        question("Ubytování").findViewById<EditText>(R.id.editText).setText("Čisté pokoje")
        question("Průvodce").findViewById<RatingBar>(R.id.ratingBar).rating = 4f
        tap(activity, "Odeslat")

        // the server keeps the stars (_s) and texts (_t) of every question for the tour code
        waitUntil { screen(activity) is DashboardFragment }
        // single requires exactly one submission.
        val sent = server.feedback.single()
        assertEquals("ABC-123", sent.code)
        // Keys are the question's name without diacritics plus _s for stars or _t for text.
        // Doprava was not touched, so it gives 0.0 and an empty text.
        assertEquals(mapOf("ubytovani_s" to 5.0, "ubytovani_t" to "Čisté pokoje", "pruvodce_s" to 4.0, "pruvodce_t" to "",
            "doprava_s" to 0.0, "doprava_t" to ""), sent.rating)
        assertTrue(MelvavanPrefs.isActualTourRated())

        // opened again, the screen only says that the tour is rated
        tap(activity, "Zpětná vazba")
        waitUntil { findText(activity.window.decorView, "Tento zájezd je Vámi již ohodnocen.") != null }
        // The rated screen has no send button.
        assertEquals(null, findText(activity.window.decorView, "Odeslat"))
    }
}
