/*
 * Checks what a repository call and RatingWorker do when the API address refuses connections: the
 * call reports ERROR_CONNECTION and the worker asks to retry.
 */
package cz.melvavan.repository

import androidx.work.ListenableWorker
import cz.jalmevel.et_kutils.network.vo.Status
import cz.melvavan.MelvavanClient
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket

/** Nothing listens at the API address (a port that was free a moment ago). */
@RunWith(RobolectricTestRunner::class)
class UnreachableServerTest {

    companion object {
        @BeforeClass @JvmStatic
        fun pointAtClosedPort() {
            // Binding to port 0 and closing at once leaves a port that was free a moment ago and
            // now has no listener.
            val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
            MelvavanClient.conf.melvavanApi = "http://127.0.0.1:$port/"
        }
    }

    @Test
    fun unreachableServerGivesConnectionError() {
        assertEquals(Status.ERROR_CONNECTION, BaseRepository().tourCheck("ABC-123").await().status)
    }

    @Test
    fun ratingWorkerRetriesWhenTheServerCannotBeReached() {
        assertEquals(ListenableWorker.Result.retry(), runRatingWorker("17", 5))
    }
}
