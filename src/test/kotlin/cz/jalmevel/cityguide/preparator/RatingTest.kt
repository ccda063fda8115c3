/*
 * Tests RatingRepository against a MockWebServer that c.clientBaseUrl points at, and against the
 * database filled from the example tour. finished observes a LiveData of Resource and idles the
 * main looper until a non-LOADING value or a 20 s deadline. Each network test queues a response
 * and then checks both the resulting Resource and the request the server received.
 */
package cz.jalmevel.cityguide.preparator

import android.os.Looper.getMainLooper
import androidx.lifecycle.LiveData
import cz.jalmevel.cityguide.DB
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.utils.extractAttrs
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RatingTest {

    private val server = MockWebServer()

    @Before
    fun setUp() {
        // Binds to loopback on port 0, so the system picks any free port.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        c.clientBaseUrl = server.url("/api/").toString()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * The observer is never removed. If nothing arrives within 20 s, last!! throws; if only
     * LOADING arrives, that Resource is returned.
     */
    private fun <T> LiveData<Resource<T>>.finished(): Resource<T> {
        var last: Resource<T>? = null
        observeForever { last = it }
        val end = System.currentTimeMillis() + 20_000
        while ((last == null || last!!.status == Status.LOADING) && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle()
            Thread.sleep(10)
        }
        return last!!
    }

    @Test
    fun updateRatingToDbStoresValueAndVotes() {
        // The rating attribute read below exists only after the example tour is imported.
        runBlocking(Dispatchers.IO) { DB.importDao().replaceAll(TourParser().parse(File("stubs/tour/1.xml").readBytes())) }
        fun rating() = runBlocking(Dispatchers.IO) { DB.sectionDao().loadFullByGuidNoLiveData(30L) }!!
            .items.first { it.guid == 301L }.extractAttrs(AttributeType.RATING).single()
        // The attribute is changed in memory, written back by updateRatingToDB, then read again
        // from the database to prove it was stored.
        val attribute = rating().apply { value = "4.7"; text = "13x" }
        RatingRepository().updateRatingToDB(attribute)
        assertEquals("4.7" to "13x", rating().let { it.value to it.text })
    }

    @Test
    fun ratingEndpointAnswersBecomeResources() {
        server.enqueue(MockResponse().setBody("""{"value":4.5,"voted":12}"""))
        val ok = RatingRepository().rating("poi-301").finished()
        assertEquals(Status.SUCCESS, ok.status)
        assertEquals(4.5 to 12, ok.data!!.value to ok.data!!.voted)
        // takeRequest returns the request in the order the server received it, here the one rating
        // call.
        assertEquals("/api/rating/poi-301", server.takeRequest().path)

        server.enqueue(MockResponse().setResponseCode(500).setBody("chyba"))
        val error = RatingRepository().addMpRating(7L, 3.0, "pěkné").finished()
        // A 500 status gives ERROR, with the response body as the message.
        assertEquals(Status.ERROR to "chyba", error.status to error.message)
        // The posted JSON has the description before the value, and the value written as 3.0.
        assertEquals("""{"description":"pěkné","value":3.0}""", server.takeRequest().body.readUtf8())
    }
}
