/*
 * Follows a star rating for the place with guid 301 from the detail screen to the mock server, the
 * database and the screen. Before the place opens, its slider image is pointed at an online URL
 * and the local copy is deleted, so the detail has to show the online image. place() rereads the
 * item from the database. The drawn widget model is then compared by reference to see that storing
 * the rating redrew the detail.
 */
package cz.melvavan

import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import cz.jalmevel.cityguide.DB
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.utils.extractAttrs
import cz.jalmevel.cityguide.widget.ImageWidget
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import cz.melvavan.AppDriver.screen
import cz.melvavan.AppDriver.waitUntil
import cz.melvavan.fragment.MelvavanDetailFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class PlaceRatingTest {

    private val server = AppDriver.server

    @Test
    fun starsGivenToAPlaceReachTheServerTheDatabaseAndTheScreen() {
        val activity = AppDriver.loggedIn()
        // Loads the place by its URL on Dispatchers.IO and requires exactly one match.
        fun place() = runBlocking(Dispatchers.IO) { DB.itemDao().loadByUrlsNoLiveData("melvavan://misto/florencie") }!!.single()
        // the copy of its photo is gone from the device, and the photo is online too: the detail shows it from there
        val photo = place().extractAttrs(AttributeType.SLIDER_IMAGE).single()
        val online = "${c.preparatorUrl}images/florencie.png"
        // Updates the attribute row with raw SQL, outside the DAO.
        DB.openHelper.writableDatabase.execSQL("UPDATE attribute SET url = ? WHERE guid = ?", arrayOf(online, photo.guid))
        // getLocalFilePath maps the stored path value to the file on the device. Deleting that
        // file leaves only the online url.
        File(PreparatorUtils.getLocalFilePath(photo.path!!.value)!!).delete()
        // opened by its URL, as the places' lists do: with its nearby places (POIS) and its HTML body
        activity.navigateToDetail(url = "melvavan://misto/florencie")
        waitUntil { screen(activity) is MelvavanDetailFragment && activity.findViewById<Button>(R.id.ratingButton) != null }
        val detail = screen(activity) as MelvavanDetailFragment
        // Looks for the body text among the adapter's widgets, which is also reused after the
        // redraw.
        fun showsBody() = detail.w.adapter!!.model.any { (it as? TextWidget)?.text == "Hlavní město Toskánska s katedrálou Santa Maria del Fiore." }
        assertTrue(showsBody())
        assertEquals(online, detail.w.adapter!!.model.filterIsInstance<ImageWidget>().first().url)
        // Kept so a replaced model can be recognised by identity.
        val drawn = detail.w.adapter!!.model
        // the place first asks the server for its rating: nobody has voted there yet
        waitUntil { activity.findViewById<TextView>(R.id.countTextView).text.toString() == "0x" }

        // HODNOTIT opens the rating dialog; four stars are sent
        AppDriver.rate(detail, 4f)

        // the server counts the vote
        val load = URL("${MelvavanClient.conf.melvavanApi}poi/load/?poi_id=301&apiKey=${MelvavanClient.conf.apiKey}").readText()
        // hodnoceni carries the average 4.0 and hodnoceni_2 the count 1. The body is the failure
        // message, so a mismatch shows what came back.
        assertTrue(load, load.contains("\"hodnoceni\":4.0") && load.contains("\"hodnoceni_2\":1"))
        // the place keeps the new average and count, on screen and in the database
        assertEquals(4f, activity.findViewById<RatingBar>(R.id.ratingBar).rating)
        assertEquals("1x", activity.findViewById<TextView>(R.id.countTextView).text.toString())
        // the stored rating draws the detail again (its places changed): the body stays
        waitUntil { detail.w.adapter!!.model !== drawn }
        assertTrue(showsBody())
        // After voting, the rating button stays disabled.
        assertFalse(activity.findViewById<Button>(R.id.ratingButton).isEnabled)
        val rating = place().extractAttrs(AttributeType.RATING).single()
        // The rating attribute keeps the average as its value and the count with an x as its text.
        assertEquals("4.0" to "1x", rating.value to rating.text)
        // The place is remembered as rated under its id, as a string.
        assertTrue(MelvavanPrefs.isPoiRated("301"))
    }
}
