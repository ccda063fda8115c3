/*
 * Replaces FirebaseMessaging's token and topic calls with static state that tests set and read.
 * getToken succeeds with the stored token, or fails with an IOException while none is set.
 * subscribeToTopic records the topic and succeeds at once. The state lives in the companion, so it
 * is shared by every FirebaseMessaging instance and persists across tests in the JVM until a test
 * changes it.
 */
package cz.melvavan

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.IOException
import java.util.Collections

/**
 * Takes the part of Google's messaging service (FCM), which these machines lack, at the
 * FirebaseMessaging boundary: the token it hands out and the topics the device subscribes to. With
 * `@Config(instrumentedPackages = ["com.google.firebase.messaging"], shadows = [FcmShadow::class])`.
 */
@Implements(FirebaseMessaging::class)
class FcmShadow {

    @Implementation
    fun getToken(): Task<String> = token?.let { Tasks.forResult(it) } ?: Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))

    @Implementation
    fun subscribeToTopic(topic: String): Task<Void> {
        topics.add(topic)
        return Tasks.forResult(null)
    }

    companion object {
        /** The token FCM hands out: none until set. */
        @Volatile var token: String? = null
        /**
         * Synchronised for the same reason. The LinkedHashSet keeps subscription order and records
         * a repeated topic only once.
         */
        val topics: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())
    }
}
