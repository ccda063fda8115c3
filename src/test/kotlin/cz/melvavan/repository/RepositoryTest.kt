/*
 * Tests the repositories and RatingWorker against a MockWebServer on loopback: one server serves
 * the whole class, and its queued responses are taken in order. await and waitFor turn
 * asynchronous LiveData results and worker futures into blocking calls. They idle the main looper
 * until a condition holds or ten seconds pass. runRatingWorker builds the worker with its input
 * and waits for its result. Each test queues one response, makes the call, and then checks both
 * the parsed result and the request the server recorded.
 */
package cz.melvavan.repository

import android.os.Looper.getMainLooper
import androidx.lifecycle.LiveData
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeForeverOnceWhenFinished
import cz.melvavan.MelvavanClient
import cz.melvavan.MelvavanPrefs
import cz.melvavan.background.RatingWorker
import cz.melvavan.model.TourRating
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Future

/** Waits (running the main looper) until the request has finished. */
fun <T> LiveData<Resource<T>>.await(): Resource<T> {
    var result: Resource<T>? = null
    // LOADING updates are skipped; only a finished resource is kept.
    observeForeverOnceWhenFinished { if (it.status != Status.LOADING) result = it }
    // If the ten-second limit passes without a result, result!! fails with a NullPointerException.
    waitFor { result != null }
    return result!!
}

fun waitFor(done: () -> Boolean) {
    // The limit is ten seconds from now; on timeout waitFor just returns, and the caller's own
    // check fails.
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        // Idling runs posted main-thread work such as LiveData deliveries; the short sleep gives
        // background threads time between rounds.
        shadowOf(getMainLooper()).idle()
        Thread.sleep(5)
    }
}

fun runRatingWorker(poiId: String, rating: Int): ListenableWorker.Result {
    val worker = TestListenableWorkerBuilder<RatingWorker>(appContext)
        .setInputData(workDataOf("POI_ID" to poiId, "RATING" to rating)).build()
    val future: Future<ListenableWorker.Result> = worker.startWork()
    // If the worker has not finished in time, get blocks until it does.
    waitFor { future.isDone }
    return future.get()
}

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {

    companion object {
        private val server = MockWebServer()

        @BeforeClass @JvmStatic
        fun startServer() {
            // Port 0 picks any free port; the API base URL is read from the server once it has
            // started.
            server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
            MelvavanClient.conf.melvavanApi = server.url("/").toString()
            MelvavanClient.conf.apiKey = "test-key"
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.shutdown()
    }

    @Test
    fun tourCheckSendsTheCodeAndReadsTheTour() {
        server.enqueue(MockResponse().setBody("""{"guideId": 3, "tourId": 42, "email": "pruvodce@example.com"}"""))

        val result = BaseRepository().tourCheck("ABC-123").await()

        assertEquals(Status.SUCCESS, result.status)
        assertEquals(42, result.data?.tourId)
        assertEquals("pruvodce@example.com", result.data?.email)
        // The code and the API key travel as query parameters.
        assertEquals("/tour/check/?code=ABC-123&apiKey=test-key", server.takeRequest().path)
    }

    @Test
    fun serverErrorGivesErrorWithTheBody() {
        val body = """{"error": true, "errorMsg": "Neplatný kód zájezdu"}"""
        server.enqueue(MockResponse().setResponseCode(400).setBody(body))

        val result = RatingRepository().rating("17").await()

        assertEquals(Status.ERROR, result.status)
        assertEquals(body, result.message)
        assertNull(result.data)
        // Takes the recorded request so it is not left for the next test's takeRequest.
        server.takeRequest()
    }

    @Test
    fun tourRatingSendsEveryRatingUnderItsKeysWithTheTourCode() {
        // The stored tour code is what the request sends as code.
        MelvavanPrefs.tourCode = "ABC-123"
        server.enqueue(MockResponse().setBody("{}"))
        val food = TourRating("Strava", "", "food").apply { rating = 4f; text = "Dobré" }

        val result = RatingRepository().addTourRating(arrayListOf(food)).await()

        assertEquals(Status.SUCCESS, result.status)
        val request = server.takeRequest()
        assertEquals("/tour/rate/?apiKey=test-key", request.path)
        val body = JSONObject(request.body.readUtf8())
        assertEquals("ABC-123", body.getString("code"))
        // A rating keyed food is sent as food_s for the score and food_t for the text.
        assertEquals(4.0, body.getJSONObject("rating").getDouble("food_s"), 0.0)
        assertEquals("Dobré", body.getJSONObject("rating").getString("food_t"))
    }

    @Test
    fun ratingWorkerSendsTheRatingAndSucceeds() {
        server.enqueue(MockResponse().setBody("""{"id": 17.0}"""))

        assertEquals(ListenableWorker.Result.success(), runRatingWorker("17", 5))
        // The id string "17" is sent as the number 17.0, together with the rating value.
        assertEquals("""{"poi_id":17.0,"rating":{"value":5}}""", server.takeRequest().body.readUtf8())
    }
}
