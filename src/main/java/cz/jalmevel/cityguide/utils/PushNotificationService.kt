/*
 * Shows a local notification for each incoming push message and keeps the device's push token in
 * sync with the server through background work. onMessageReceived checks a settings map and then
 * hands off to showNotification. showNotification reads the message's data map, logs an analytics
 * event, and builds a MainActivity intent: a plain title/body intent, or a deep-link intent when
 * the message carries an item id, URL, ticket or survey. The companion object caches the current
 * push token in CityguidePrefs and enqueues PushNotificationWorker, either once or every seven
 * days, under fixed unique names.
 */
package cz.jalmevel.cityguide.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.ParametersBuilder
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import cz.jalmevel.cityguide.DEEPLINK_ITEM_BODY
import cz.jalmevel.cityguide.DEEPLINK_ITEM_GUID
import cz.jalmevel.cityguide.DEEPLINK_ITEM_TITLE
import cz.jalmevel.cityguide.DEEPLINK_ITEM_TYPE
import cz.jalmevel.cityguide.DEEPLINK_ITEM_URL
import cz.jalmevel.cityguide.DEEPLINK_SURVEY_ID
import cz.jalmevel.cityguide.DEEPLINK_TICKET_ID
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.NOTIFICATION_ID
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.c
import cz.jalmevel.et_kutils.appContext
import kotlinx.coroutines.tasks.await
import org.json.JSONException
import org.json.JSONObject
import java.util.Random
import java.util.concurrent.TimeUnit

class PushNotificationService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {

        super.onMessageReceived(message)
        // A notification is shown only when the settings categories contain the key
        // "notifikace_fb". Otherwise the message is dropped silently.
        if (c.settingsCategories.map.toMap().containsKey("notifikace_fb")) {
            showNotification(
                message.notification?.title,
                message.notification?.body,
                message
            )
        }
    }

    fun showNotification(title: String?, message: String?, notif: RemoteMessage?) {

        // A missing or non-numeric "itemType" becomes -1. For example, "abc" gives null from
        // toIntOrNull and then falls back to -1.
        val itemType: Int = notif?.data?.get("itemType")?.toIntOrNull() ?: -1
        val url = notif?.data?.get("url")
        val ticketId = notif?.data?.get("ticket_id")
        val surveyId = notif?.data?.get("survey_id")
        val newTitle = notif?.data?.get("title")
        val mBody = notif?.data?.get("body")
        val notificationId = notif?.data?.get("notification_id")

        // The receive event is logged only when the payload carries "notification_id". Messages
        // without it still produce a notification.
        if (notificationId != null) {
            FirebaseAnalytics.getInstance(appContext)?.also { analytics ->
                val params = ParametersBuilder().apply {
                    param("instance_id", analytics.firebaseInstanceId)
                    param("notification_id", notificationId)
                }
                analytics.logEvent("ETERNAL_NOTIFICATION_RECEIVE", params.bundle)

            }
        }
        println("XXXX fid ${FirebaseAnalytics.getInstance(appContext).firebaseInstanceId}")
        // Falls back to the id inside the jsonItem payload when guid is missing or not a number
        val guid = try {
            // If "guid" is absent, the !! throws, and so does a non-numeric value. Both land in
            // the catch. For example, guid "x" with jsonItem {"id":42} gives 42, and a blank
            // jsonItem gives 0.
            notif?.data?.get("guid")!!.toLong()
        } catch (e: Exception) {
            val jsonItem: String? = notif?.data?.get("jsonItem")
            var jsonItemId = 0L
            if (!jsonItem.isNullOrBlank()) {
                try {
                    jsonItemId = JSONObject(jsonItem).optLong("id")
                } catch (e: JSONException) {
                    jsonItemId = 0L
                }
            }
            jsonItemId
        }

        val mIntent = Intent(this, MainActivity::class.java)


        // A guid that is zero or negative, with no url, ticket or survey, means there is nothing
        // to deep-link to. For example, with guid 0 from the fallback and only a title and body,
        // MainActivity receives just the text extras and the notification id.
        if (guid <= 0L && url == null && ticketId == null && surveyId == null) {

            // NEW_TASK is set in both branches because the intent starts an activity from a
            // service context.
            mIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
            )

            mIntent.putExtra(DEEPLINK_ITEM_TITLE, newTitle)
            mIntent.putExtra(DEEPLINK_ITEM_BODY, mBody)
            mIntent.putExtra(NOTIFICATION_ID, notificationId)

        } else {
            mIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
            )


            // Extras that are null are still put here, so MainActivity must treat each deep-link
            // key as possibly null.
            mIntent.putExtra(DEEPLINK_ITEM_GUID, guid)
            mIntent.putExtra(DEEPLINK_ITEM_TYPE, itemType)
            mIntent.putExtra(DEEPLINK_ITEM_URL, url)
            mIntent.putExtra(DEEPLINK_TICKET_ID, ticketId)
            mIntent.putExtra(DEEPLINK_SURVEY_ID, surveyId)
            mIntent.putExtra(NOTIFICATION_ID, notificationId)

        }
        // The same random value is used as both the PendingIntent request code and the
        // notification id. Each push therefore gets its own entry and its own intent instead of
        // replacing the previous ones.
        val random = Random().nextInt()

        // FLAG_ONE_SHOT lets the intent fire only once. FLAG_IMMUTABLE keeps the extras from being
        // changed by whoever sends it.
        val pendingIntent = PendingIntent.getActivity(
            appContext, random, mIntent, PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
        )


        // This channel id must match the one created below, or the notification will not appear on
        // Android O and later.
        val builder = NotificationCompat.Builder(appContext, "notification_channel")
            .setSmallIcon(R.drawable.ic_stat_onesignal_default)
            .setAutoCancel(true)
            .setVibrate(longArrayOf(1000L, 1000, 1000, 1000, 1000))
            .setOnlyAlertOnce(true)
            .setContentIntent(pendingIntent)

        // The displayed text comes from the data map's "title" and "body", not from the title and
        // message parameters.
        builder.setContentTitle(newTitle).setContentText(mBody)
            .setSmallIcon(R.drawable.ic_stat_onesignal_default)


        val notificationManager = appContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist only from API 26. Creating a channel that already exists
        // keeps its existing importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                "notification_channel",
                "eternal_notification", NotificationManager.IMPORTANCE_HIGH
            )

            notificationManager.createNotificationChannel(
                notificationChannel
            )

        }
        notificationManager.notify(random, builder.build())
    }


    /**
     * A rotated token triggers a one-time sync so the server learns the new value.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        callUpdate()
    }

    companion object {

        fun setIdToken(idToken: String) {
            CityguidePrefs.instanceIdToken = idToken
        }

        /**
         * Suspends until Firebase returns the current token, then caches it as instanceIdToken
         * before returning it.
         */
        suspend fun getIdToken(): String {
            val token = FirebaseMessaging.getInstance().token.await()
            setIdToken(token)
            return token
        }


        /**
         * Runs the sync roughly weekly when a network is available. REPLACE means each call
         * restarts the schedule.
         */
        fun callPeriodicalUpdate() {

            val constraints =
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

            val updateWorker = PeriodicWorkRequestBuilder<PushNotificationWorker>(7, TimeUnit.DAYS)
                .setConstraints(constraints).build()
            WorkManager.getInstance(appContext)
                .enqueueUniquePeriodicWork(
                    "update_periodic_pushnotification_worker",
                    ExistingPeriodicWorkPolicy.REPLACE,
                    updateWorker
                )

        }

        /**
         * The unique name together with REPLACE cancels any pending sync, so only the latest
         * request runs.
         */
        fun callUpdate(forceUpdate: Boolean = false) {

            val constraints =
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

            // The worker reads only the "forceUpdate" boolean. The "force" string is added on top
            // of it when forcing.
            val updateBuilder = Data.Builder().also { db ->
                db.putBoolean("forceUpdate", forceUpdate)
                if (forceUpdate) {
                    db.putString("force", "true")
                }

            }
            val updateWorker = OneTimeWorkRequestBuilder<PushNotificationWorker>().setConstraints(
                constraints
            ).setInputData(updateBuilder.build()).build()
            WorkManager.getInstance(appContext).enqueueUniqueWork(
                "update_pushnotification_worker",
                ExistingWorkPolicy.REPLACE,
                updateWorker
            )

        }
    }
}
