/*
 * Rates a place while both the device network and the server are down. It then checks that the
 * rating waits as WorkManager work tagged with RatingWorker's class name, and that the work is
 * sent once the network is back. AppDriver supplies the logged-in activity, the network switch and
 * the rating gesture. The server restarts on the port of the configured API URL, so the app's
 * client reaches it unchanged. Reopening the place proves the count went from 0x to 1x.
 */
package cz.melvavan

import android.widget.RatingBar
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import cz.jalmevel.et_kutils.appContext
import cz.melvavan.AppDriver.screen
import cz.melvavan.AppDriver.waitUntil
import cz.melvavan.background.RatingWorker
import cz.melvavan.fragment.MelvavanDetailFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class OfflineRatingTest {

    private val server = AppDriver.server

    @Test
    fun aRatingGivenOfflineIsQueuedAndSentOnceTheServerIsBack() {
        val activity = AppDriver.loggedIn()
        activity.navigateToDetail(302L)
        // Waits for the 0x count, so the rating below starts from a known zero.
        waitUntil { screen(activity) is MelvavanDetailFragment && activity.findViewById<TextView>(R.id.countTextView)?.text.toString() == "0x" }
        val detail = screen(activity) as MelvavanDetailFragment

        // offline: the server stops and the device has no network
        AppDriver.network(false)
        server.stop()
        AppDriver.rate(detail, 3f)

        // the rating waits in the app's own WorkManager for a network
        fun work() = WorkManager.getInstance(appContext).getWorkInfosByTag(RatingWorker::class.java.name).get().singleOrNull()?.state
        // singleOrNull gives null if several jobs carry the tag, so this wait expects exactly one
        // queued rating.
        waitUntil { work() == WorkInfo.State.ENQUEUED }

        // the network and the server are back: the queued rating is sent and counted
        server.start(URL(MelvavanClient.conf.melvavanApi).port)
        // The network returns after the server is listening, so the work's run finds it up.
        AppDriver.network(true)
        waitUntil { work() == WorkInfo.State.SUCCEEDED }

        // the place shows it when opened again
        activity.onBackPressedDispatcher.onBackPressed()
        activity.navigateToDetail(302L)
        waitUntil { activity.findViewById<TextView>(R.id.countTextView)?.text.toString() == "1x" }
        assertEquals(3f, activity.findViewById<RatingBar>(R.id.ratingBar).rating)
    }
}
