/*
 * Syncs the Firebase push token with the backend as WorkManager background work. It fetches the
 * current token and compares it with the last token the server accepted. If the token is unchanged
 * and the run is not forced, it only refreshes topics. Otherwise it posts the OneSignal player id
 * together with the new and old tokens, then stores the returned device id and the new synced
 * token.
 */
package cz.jalmevel.cityguide.utils

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.onesignal.OneSignal
import cz.jalmevel.cityguide.model.NotificationUpdateReq
import cz.jalmevel.cityguide.preparator.CityguideClient
import kotlinx.coroutines.runBlocking
import timber.log.Timber

class PushNotificationWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        println("XXXX updateToken start worker")
        val forceUpdate = inputData.getBoolean("forceUpdate", false)
        Timber.i("Silent update started updateToken")
        // Blocking is acceptable here because doWork runs on a WorkManager background thread.
        val token = runBlocking { PushNotificationService.getIdToken() }
        Timber.i("pref token ${CityguidePrefs.syncInstanceIdToken}")
        Timber.i("new token $token")
        if (CityguidePrefs.syncInstanceIdToken == token && !forceUpdate) {

            PushNotificationUtils.callUpdateTopics()
            Timber.i("update success updateToken but same token")
            return Result.success()

        } else {

            println("XXXX updateToken start worker call")
            // Sends an empty string when OneSignal has no device state or user id yet.
            val playerId = OneSignal.getDeviceState()?.userId ?: ""
            val update = CityguideClient.getNotificationInstance()
                .updateToken(
                    NotificationUpdateReq(
                        playerId,
                        token,
                        CityguidePrefs.syncInstanceIdToken,
                        CityguidePrefs.instanceName
                    )
                )
                .execute()
            return if (update.isSuccessful) {
                update.body()?.notifResponseBody?.deviceInfo?.id?.also {
                    CityguidePrefs.eIdToken = it
                }

                // syncInstanceIdToken changes only after a successful call. A failure keeps the
                // old value, so the next run sees a mismatch and calls the server again.
                token?.also {
                    CityguidePrefs.syncInstanceIdToken = it
                }
                Timber.i("Silent update success updateToken")
                PushNotificationUtils.callUpdateTopics()
                Result.success()

            } else {
                Timber.i("Silent update failure updateToken")
                Result.failure()
            }
        }
    }

}
