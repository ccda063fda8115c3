/*
 * Starts the main activity as a launch would, and checks the login screen, the import of a tour by
 * its code, and starts with a deep link. start builds a fresh activity each time, from the given
 * intent or a plain one. dialogMessage reads only a dialog that is still showing. AppDriver.reset
 * runs after each test, so a stored tour does not make the next test start on the dashboard.
 */
package cz.melvavan

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import cz.jalmevel.cityguide.DEEPLINK_ITEM_GUID
import cz.jalmevel.cityguide.DEEPLINK_ITEM_URL
import cz.melvavan.AppDriver.logIn
import cz.melvavan.AppDriver.screen
import cz.melvavan.AppDriver.waitUntil
import cz.melvavan.fragment.DashboardFragment
import cz.melvavan.fragment.LoginFragment
import cz.melvavan.fragment.MelvavanDetailFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartAndLoginTest {

    private val server = AppDriver.server

    @After
    fun forget() = AppDriver.reset()

    private fun start(intent: Intent? = null): MelvavanMainActivity =
        Robolectric.buildActivity(MelvavanMainActivity::class.java,
            intent ?: Intent(ApplicationProvider.getApplicationContext(), MelvavanMainActivity::class.java)).setup().get()

    private fun dialogMessage(): String? =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun loginButtonEnablesAtExactlySixCharacters() {
        val activity = start()
        assertTrue(screen(activity) is LoginFragment)
        val code = activity.findViewById<EditText>(R.id.loginEditText)
        val button = activity.findViewById<Button>(R.id.downloadButton)
        assertFalse(button.isEnabled)
        code.setText("ABC12")
        // Five characters keep the button disabled, and the sixth enables it.
        assertFalse(button.isEnabled)
        code.setText("ABC123")
        assertTrue(button.isEnabled)
    }

    @Test
    fun knownCodeImportsTheTourThenStartsGoToDashboardOrDeepLink() {
        val activity = start()
        logIn(activity, "ABC123")
        waitUntil { screen(activity) is DashboardFragment }
        // The code typed without a dash is stored as ABC-123, and checkedCodes shows that this
        // dashed form is what reached the server.
        assertEquals("ABC-123", MelvavanPrefs.tourCode)
        assertEquals(1L, MelvavanPrefs.rootGuid)
        assertEquals("pruvodce@example.com", MelvavanPrefs.forceEmail)
        assertEquals(setOf("ABC-123"), server.checkedCodes)

        // with the tour stored the app starts on the dashboard
        val again = start()
        // A new activity finds the stored tour and skips the login.
        waitUntil { screen(again) is DashboardFragment }

        // a launch intent with an item guid or URL opens that item
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val byGuid = start(Intent(app, MelvavanMainActivity::class.java).putExtra(DEEPLINK_ITEM_GUID, 302L))
        waitUntil { screen(byGuid) is MelvavanDetailFragment }
        // The title is set after the detail appears, so it is waited for separately.
        waitUntil { byGuid.supportActionBar?.title == "Siena" }
        val byUrl = start(Intent(app, MelvavanMainActivity::class.java).putExtra(DEEPLINK_ITEM_URL, "melvavan://misto/florencie"))
        waitUntil { screen(byUrl) is MelvavanDetailFragment }
        waitUntil { byUrl.supportActionBar?.title == "Florencie" }
    }

    @Test
    fun unknownCodeShowsTheServersMessage() {
        val activity = start()
        logIn(activity, "XYZ999")
        waitUntil { dialogMessage() != null }
        assertEquals("Zájezd s tímto kódem neexistuje.", dialogMessage())
        // A rejected code clears the field.
        assertEquals("", activity.findViewById<EditText>(R.id.loginEditText).text.toString())
        assertTrue(screen(activity) is LoginFragment)
        // -1 means no tour root is stored.
        assertEquals(-1L, MelvavanPrefs.rootGuid)
    }
}
