/*
 * Registers a new messaging token with the mock notification server through WorkManager.
 * FcmShadow, a Robolectric shadow over the instrumented com.google.firebase.messaging package,
 * supplies the token and records the topics. onNewToken queues the unique work
 * update_pushnotification_worker, and sync() polls its state. The test runs three rounds. A first
 * token is registered. The same token again sends nothing. A new token with the server down fails
 * and keeps the synced one.
 */
package cz.melvavan

import androidx.work.WorkInfo
import androidx.work.WorkManager
import cz.jalmevel.cityguide.utils.CityguidePrefs
import cz.jalmevel.cityguide.utils.PushNotificationService
import cz.jalmevel.et_kutils.appContext
import cz.melvavan.AppDriver.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@Config(instrumentedPackages = ["com.google.firebase.messaging"], shadows = [FcmShadow::class])
@RunWith(RobolectricTestRunner::class)
class TokenSyncTest {

    private val server = AppDriver.server

    @Test
    fun aNewTokenIsRegisteredWithTheNotificationServer() {
        // the app starts the weekly sync; it steps aside here for the runs a new token starts
        val workManager = WorkManager.getInstance(appContext)
        // Exactly one periodic sync exists, queued when the app starts.
        assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfosForUniqueWork("update_periodic_pushnotification_worker").get().single().state)
        // Cancelling it leaves only the one-off runs started by onNewToken.
        workManager.cancelUniqueWork("update_periodic_pushnotification_worker")
        // The device reports a network before any work is queued.
        AppDriver.network(true)
        fun sync() = workManager.getWorkInfosForUniqueWork("update_pushnotification_worker").get().singleOrNull()?.state
        val service = Robolectric.setupService(PushNotificationService::class.java)
        // Set before onNewToken, so the work reads the same token the service was given.
        FcmShadow.token = "token-1"
        service.onNewToken("token-1")
        waitUntil { sync() == WorkInfo.State.SUCCEEDED }
        // Exactly one device is registered, and its key is the id the app stores.
        val (id, token) = server.devices.entries.single()
        assertEquals("token-1", token)
        // eIdToken keeps the device id, and syncInstanceIdToken keeps the last token that was
        // sent.
        assertEquals(id to "token-1", CityguidePrefs.eIdToken to CityguidePrefs.syncInstanceIdToken)
        assertEquals(setOf("notifikace_fb"), FcmShadow.topics)

        // the same token again: nothing to send
        val updates = server.tokenUpdates
        service.onNewToken("token-1")
        waitUntil { sync() == WorkInfo.State.SUCCEEDED }
        // The server's count of updates is unchanged.
        assertEquals(updates, server.tokenUpdates)

        // the server cannot be reached: the work fails and the synced token stays
        server.stop()
        FcmShadow.token = "token-2"
        service.onNewToken("token-2")
        waitUntil { sync() == WorkInfo.State.FAILED }
        // The failed run leaves the previously synced token in place.
        assertEquals("token-1", CityguidePrefs.syncInstanceIdToken)
    }
}
