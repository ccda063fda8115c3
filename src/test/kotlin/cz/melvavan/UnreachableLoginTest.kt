/*
 * Logs in with a tour code after the server AppDriver started has been stopped, so the connection
 * is refused. The test waits for the connection error dialog, then checks that the login screen
 * stays and no tour code was stored.
 */
package cz.melvavan

import android.widget.TextView
import cz.melvavan.AppDriver.logIn
import cz.melvavan.AppDriver.screen
import cz.melvavan.AppDriver.waitUntil
import cz.melvavan.fragment.LoginFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UnreachableLoginTest {

    @Test
    fun unreachableServerShowsTheConnectionDialog() {
        // the server stopped: nothing listens on its port any more
        AppDriver.startServer().stop()
        val activity = Robolectric.buildActivity(MelvavanMainActivity::class.java).setup().get()
        logIn(activity, "ABC123")
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Chyba připojení", ShadowDialog.getLatestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
        assertTrue(screen(activity) is LoginFragment)
        // A failed login leaves the stored code unset.
        assertEquals(null, MelvavanPrefs.tourCode)
    }
}
