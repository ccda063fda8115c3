/*
 * Subscribes the device to one Firebase Cloud Messaging topic per key of the settings categories.
 * The keys are used as the topic names just as they are.
 */
package cz.jalmevel.cityguide.utils

import com.google.firebase.messaging.FirebaseMessaging
import cz.jalmevel.cityguide.c

/**
 * Messaging topics: a message sent to a category's topic reaches the devices subscribed to it.
 */
object PushNotificationUtils {

    /** Subscribes the device to the topic of each category the app offers (c.settingsCategories). */
    fun callUpdateTopics() {
        // subscribeToTopic returns a Task that is not awaited here, so the subscriptions finish
        // asynchronously after this returns.
        c.settingsCategories.map.keys.forEach { FirebaseMessaging.getInstance().subscribeToTopic(it) }
    }
}
