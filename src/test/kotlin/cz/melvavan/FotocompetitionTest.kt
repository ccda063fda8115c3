/*
 * Sends one photo to the photo competition through the local server. It checks that the server
 * received the tour code, the email and the exact image bytes. The prefs are set before the
 * activity starts so the screen reads them. The picked image is handed straight to the fragment's
 * onImagesChosen, with no picker involved.
 */
package cz.melvavan

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.kbeanie.multipicker.api.entity.ChosenImage
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.et_kutils.appContext
import cz.melvavan.AppDriver.findText
import cz.melvavan.AppDriver.screen
import cz.melvavan.AppDriver.waitUntil
import cz.melvavan.fragment.FotocompetitionFragment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FotocompetitionTest {


    @Test
    fun chosenPhotoIsSentWithTheTourCodeAndEmail() {
        // The first access starts the JVM-wide server and points the app's URLs at it.
        val server = AppDriver.server
        MelvavanPrefs.tourCode = "ABC-123"
        MelvavanPrefs.forceEmail = "pruvodce@example.com"
        val activity = Robolectric.buildActivity(MelvavanMainActivity::class.java).setup().get()
        activity.navigator.navigate(SectionBrief().apply { title = "Fotosoutěž"; url = "melvavan://fotocompetition" })
        waitUntil { screen(activity) is FotocompetitionFragment }
        // The photo is copied into the app's files directory and given to the fragment by its path
        // there.
        val photo = File(appContext.filesDir, "foto.png").apply { writeBytes(File("stubs/tour/images/zajezd.png").readBytes()) }
        (screen(activity) as FotocompetitionFragment).onImagesChosen(mutableListOf(ChosenImage(photo.path)))

        // The send button appears only once a photo has been chosen.
        waitUntil { findText(activity.window.decorView, "Odeslat") != null }
        findText(activity.window.decorView, "Odeslat")!!.performClick()
        // The upload runs on another thread, so the test waits for the server to record it.
        waitUntil { server.photos.isNotEmpty() }
        assertEquals("ABC-123", server.photos[0].code)
        assertEquals("pruvodce@example.com", server.photos[0].email)
        assertArrayEquals(photo.readBytes(), server.photos[0].bytes)
    }
}
