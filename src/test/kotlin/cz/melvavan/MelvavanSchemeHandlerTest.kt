/*
 * Opens sections whose url is an app link, another scheme, a web page or nothing, through the main
 * activity's navigator and MelvavanSchemeHandler. After each one it checks the fragment left in
 * R.id.container and any intent the application started. open navigates, drains the main looper so
 * the fragment transaction runs, and returns the top fragment. started pops the next started
 * intent, so each check consumes it, and a later null proves nothing else was launched. The
 * leave-app switch RC.hasLeaveAppDialog is global and is switched off after every test.
 */
package cz.melvavan

import android.content.Intent
import android.net.Uri
import android.os.Looper.getMainLooper
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.test.core.app.ApplicationProvider
import cz.jalmevel.cityguide.DB
import cz.jalmevel.cityguide.RC
import cz.jalmevel.cityguide.SchemeHandler
import cz.jalmevel.cityguide.model.SectionBrief
import cz.melvavan.fragment.DiaryFragment
import cz.melvavan.fragment.FeedbackFragment
import cz.melvavan.fragment.FotocompetitionFragment
import cz.melvavan.fragment.LoginFragment
import cz.melvavan.fragment.MelvavanListFragment
import cz.melvavan.fragment.QuizzListFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Section links through the app's navigator and scheme handler: which screen or action each one
 * gives, and when the app asks before leaving.
 */
@RunWith(RobolectricTestRunner::class)
class MelvavanSchemeHandlerTest {

    /**
     * The activity starts on LoginFragment. open keeps returning that fragment whenever a link
     * launches something outside the app instead of a screen.
     */
    private val activity = Robolectric.buildActivity(MelvavanMainActivity::class.java).setup().get()
    /**
     * Shadow of the application, used to read the intents that were started.
     */
    private val app = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())

    @Before
    fun setUp() = runBlocking(Dispatchers.IO) {
        // the screens load their section from the database
        DB.importDao().insertSections(listOf(section(null)))
    }

    @After
    fun tearDown() {
        // The switch is global, so leaving it on would make every navigation in a later test ask
        // first.
        RC.hasLeaveAppDialog = false
    }

    /**
     * Every section shares guid 7 with the row inserted in setUp, and only the url differs.
     */
    private fun section(url: String?) = SectionBrief().apply { guid = 7; title = "Sekce"; this.url = url }

    /** Navigates to the section's link and gives the screen then on top. */
    private fun open(url: String?, withLeaveDialog: Boolean = false): Fragment? {
        activity.navigator.navigate(section(url), withLeaveDialog)
        // The navigation's fragment transaction runs on the main looper. Without idling it, the
        // previous fragment would still be found.
        shadowOf(getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentById(R.id.container)
    }

    private fun started(): Intent? = app.nextStartedActivity

    @Test
    fun sectionLinksOpenTheirScreens() {
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is LoginFragment)
        assertTrue(open("melvavan://quizzes") is QuizzListFragment)
        assertTrue(open("melvavan://feedback") is FeedbackFragment)
        assertTrue(open("melvavan://diary") is DiaryFragment)
        assertTrue(open("melvavan://fotocompetition") is FotocompetitionFragment)
        // program opens the list screen with BUNDLE_GROUP_ALL_TO_ONE set to true, while list
        // leaves it false.
        assertTrue(open("melvavan://program")!!.requireArguments().getBoolean(MelvavanListFragment.BUNDLE_GROUP_ALL_TO_ONE))
        // other app links: the generic list (R.string.list_default_class) of the section
        for (url in listOf("melvavan://list", "cityguide://list")) {
            val list = open(url) as MelvavanListFragment
            assertFalse(list.requireArguments().getBoolean(MelvavanListFragment.BUNDLE_GROUP_ALL_TO_ONE))
            // The section reaches the list unchanged under this argument key, url included.
            assertEquals(url, (list.requireArguments().getSerializable("BUNDLE_KEY_SECTION") as SectionBrief).url)
        }
        // a web page or no link at all is not an app link, yet a section still lists its content
        assertTrue(MelvavanSchemeHandler.getSectionFragment(section("https://www.example.com")) is MelvavanListFragment)
        assertTrue(MelvavanSchemeHandler.getSectionFragment(section(null)) is MelvavanListFragment)
        // A null section gives no fragment.
        assertNull(MelvavanSchemeHandler.getSectionFragment(null))
        // None of the links above started an activity.
        assertNull(started())
    }

    @Test
    fun specialsActWithoutAScreen() {
        // the specials of melvavan and cityguide, other schemes handed to the system, web pages to a browser tab
        val actions = listOf(
            "melvavan://phone?number=%2B420123" to "tel:+420123",
            "cityguide://phone?number=1" to "tel:1",
            "melvavan://open?url=https%3A%2F%2Fwww.example.com%2Fa%3Fb%3D1" to "https://www.example.com/a?b=1",
            "tel:777" to "tel:777",
            "https://www.example.com/web" to "https://www.example.com/web"
        )
        // Each link leaves the login screen on top and puts its decoded target into an intent. For
        // example, number=%2B420123 becomes tel:+420123, and the url parameter of open is
        // percent-decoded into the full address with its query.
        for ((url, target) in actions) {
            assertTrue(open(url) is LoginFragment)
            assertEquals(Uri.parse(target), started()!!.data)
        }
        // link follows its URL through the navigator
        assertTrue(open("melvavan://link?url=melvavan%3A%2F%2Fdiary") is DiaryFragment)
        // link moved inside the app, so no intent is waiting.
        assertNull(started())
    }

    @Test
    fun leavingTheAppAsksFirstWhenConfigured() {
        // Tests only the decision, from a parsed url, without navigating.
        fun asks(url: String) = MelvavanSchemeHandler.shouldShowLeaveDialog(SchemeHandler.parseUrl(url))
        val urls = listOf("melvavan://open?url=x", "cityguide://open?url=x", "tel:1", "melvavan://diary", "cityguide://list")
        // With the switch off, no link asks.
        assertEquals(listOf(false, false, false, false, false), urls.map(::asks))
        RC.hasLeaveAppDialog = true
        // With the switch on, open and tel ask because they leave the app, but the app's own diary
        // and list screens do not.
        assertEquals(listOf(true, true, true, false, false), urls.map(::asks))

        // web pages ask too, and open only after yes
        assertTrue(open("https://www.example.com", withLeaveDialog = true) is LoginFragment)
        // Nothing is started while the dialog is still unanswered.
        assertNull(started())
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The click is handled once the looper runs. Only then does the browser intent get
        // started.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(getMainLooper()).idle()
        assertEquals(Uri.parse("https://www.example.com"), started()!!.data)
        // an app screen opens without asking
        assertTrue(open("melvavan://diary", withLeaveDialog = true) is DiaryFragment)
        assertNull(started())
    }
}
