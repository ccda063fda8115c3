/*
 * Hands FCM-style data messages to PushNotificationService and reads back the notification it
 * posts, then starts the activity from that notification's content intent. deliver runs the
 * handler on its own thread and joins it. It then picks the notification by title, checks its
 * channel and text, and returns the saved intent. The test covers three cases. A numeric guid
 * opens the item's detail. A message with only a title and body opens a dialog. A guid that is not
 * a number falls back to the id inside jsonItem.
 */
package cz.melvavan

import android.app.NotificationManager
import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import com.google.firebase.messaging.RemoteMessage
import cz.jalmevel.cityguide.DEEPLINK_ITEM_GUID
import cz.jalmevel.cityguide.utils.PushNotificationService
import cz.jalmevel.et_kutils.appContext
import cz.melvavan.AppDriver.screen
import cz.melvavan.AppDriver.waitUntil
import cz.melvavan.fragment.MelvavanDetailFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PushMessageTest {

    private val server = AppDriver.server

    /** Hands the message to the app's messaging service as FCM does: on a background thread. */
    private fun deliver(vararg data: Pair<String, String>): Intent {
        // A new service is set up for every delivery.
        val service = Robolectric.setupService(PushNotificationService::class.java)
        Thread { service.onMessageReceived(RemoteMessage(bundleOf(*data))) }.apply { start() }.join()
        val notification = shadowOf(appContext.getSystemService(NotificationManager::class.java)).allNotifications
            .single { shadowOf(it).contentTitle == data.toMap()["title"] }
        assertEquals("notification_channel", notification.channelId)
        assertEquals(data.toMap()["body"], shadowOf(notification).contentText)
        // The pending intent's saved intent is what tapping the notification would launch.
        return shadowOf(notification.contentIntent).savedIntent
    }

    @Test
    fun aPushMessageIsShownAndOpensTheAppAtItsItem() {
        AppDriver.loggedIn()
        val intent = deliver("title" to "Florencie dnes", "body" to "Sraz u dómu v 15:00.", "guid" to "301", "notification_id" to "7")
        // the framework's MainActivity alias opens the app's activity, at the item
        assertEquals(MelvavanMainActivity::class.java.name, appContext.packageManager.resolveActivity(intent, 0)!!.activityInfo.targetActivity)
        val opened = Robolectric.buildActivity(MelvavanMainActivity::class.java, intent).setup().get()
        waitUntil { screen(opened) is MelvavanDetailFragment && opened.supportActionBar?.title == "Florencie" }

        // only a title and a text: the app opens and shows them
        Robolectric.buildActivity(MelvavanMainActivity::class.java, deliver("title" to "Změna programu", "body" to "Zítra odjíždíme v 9:00.")).setup()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Změna programu", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals("Zítra odjíždíme v 9:00.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())

        // a guid that is not a number: the id in jsonItem
        assertEquals(302L, deliver("title" to "Siena", "guid" to "siena", "jsonItem" to """{"id": 302}""").getLongExtra(DEEPLINK_ITEM_GUID, 0))
    }
}
