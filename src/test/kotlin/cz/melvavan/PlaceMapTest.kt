/*
 * Shows places as markers on an osmdroid MapView inside MelvavanSectionMapFragment, with the
 * device reporting no network so no tiles are fetched. markers reads the Marker overlays of the
 * screen on top, and gives an empty list while another screen is there, so waits can poll it
 * before the map appears. tap draws the map once, turns a marker's position into pixels and sends
 * a touch down and up just above it. The test opens one place's map from its detail, then a map of
 * two places, and follows a tapped marker to its detail.
 */
package cz.melvavan

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import cz.melvavan.AppDriver.findText
import cz.melvavan.AppDriver.screen
import cz.melvavan.AppDriver.waitUntil
import cz.melvavan.fragment.MelvavanDetailFragment
import cz.melvavan.fragment.MelvavanSectionMapFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration

// tall enough for the map button below the place's photo and rating to be laid out
@Config(qualifiers = "w360dp-h1600dp")
@RunWith(RobolectricTestRunner::class)
class PlaceMapTest {

    private val server = AppDriver.server

    /**
     * The safe casts give an empty list instead of throwing while the map is not the current
     * screen.
     */
    private fun markers(activity: MelvavanMainActivity): List<Marker> =
        ((screen(activity) as? MelvavanSectionMapFragment)?.view as? MapView)?.overlays?.filterIsInstance<Marker>().orEmpty()

    /** Taps the map where the marker is drawn (just above its anchor, the bottom centre). */
    private fun tap(activity: MelvavanMainActivity, marker: Marker) {
        val map = screen(activity)!!.view as MapView
        // Draws once into an offscreen bitmap of the map's size, so the projection matches the
        // laid-out view before positions are converted.
        map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)))
        val p = map.projection.toPixels(marker.position, null)
        val t = SystemClock.uptimeMillis()
        // The touch lands 10 pixels above the anchor, inside the icon drawn above it. The down and
        // up are 50 ms apart and read as a tap.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x.toFloat(), p.y - 10f, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x.toFloat(), p.y - 10f, 0))
        // Idling for a second lets the tap's handling and the following navigation run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun placesShowAsMarkersAndATappedMarkerOpensItsPlace() {
        val activity = AppDriver.loggedIn()
        // offline from here on: osmdroid sees no network either, so it fetches no tiles
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The permission lets the network state be read. With no active network the map button
        // shows the offline toast checked below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

        // the place's map button warns that the map may be incomplete and shows the place
        activity.navigateToDetail(301L)
        waitUntil { findText(activity.window.decorView, "Piazza del Duomo, Florencie") != null }
        var button = findText(activity.window.decorView, "Piazza del Duomo, Florencie")
        // Walks up from the address text to the first ancestor with a click listener, which is the
        // button itself.
        while (!button!!.hasOnClickListeners()) button = button.parent as View
        button.performClick()
        waitUntil { markers(activity).isNotEmpty() }
        assertEquals("Nebylo nalezeno internetové připojení, mapa může být nekompletní.", ShadowToast.getTextOfLatestToast())
        // The place's own map shows only its marker.
        val florencie = markers(activity).single()
        assertEquals(listOf("Florencie", 43.7731, 11.2560), listOf(florencie.title, florencie.position.latitude, florencie.position.longitude))

        // a map of both places: a marker each, both in view; tapping Siena's opens Siena
        activity.navigator.navigateToSectionMapFragment(null, arrayListOf(301L, 302L), "Místa", null)
        waitUntil { markers(activity).size == 2 }
        val byTitle = markers(activity).associateBy { it.title }
        assertEquals(setOf("Florencie", "Siena"), byTitle.keys)
        assertEquals(43.3184 to 11.3316, byTitle["Siena"]!!.position.let { it.latitude to it.longitude })
        tap(activity, byTitle["Siena"]!!)
        // Both markers count as displayed, so the map has fitted both places into view.
        assertTrue(byTitle.values.all { it.isDisplayed })
        waitUntil { screen(activity) is MelvavanDetailFragment && activity.supportActionBar?.title == "Siena" }
    }
}
