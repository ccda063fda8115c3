/*
 * Checks what MelvavanPrefs stores for diaries, quiz scores, rated tours, rated places and
 * feedback, and how MelvavanTypeConverots parses an error body from the server. No screen is
 * involved. Each test starts from an empty store because clear runs deleteAll before it. Results
 * such as a null diary list, a -1 quiz score or an unrated tour rely on that order.
 */
package cz.melvavan

import cz.melvavan.model.Diary
import cz.melvavan.model.TourRating
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MelvavanPrefsTest {

    /**
     * Runs before every test, so diaries, scores or a tour code written by one test never reach
     * the next.
     */
    @Before
    fun clear() = MelvavanPrefs.deleteAll()

    @Test
    fun diaryNotesAreNumberedEditedAndDeleted() {
        // With nothing stored, the diary list is null rather than empty.
        assertNull(MelvavanPrefs.diaries)
        MelvavanPrefs.editDiary(Diary(null, null, "Praha", "Hrad"))
        MelvavanPrefs.editDiary(Diary(null, "/img.png", "Brno", null))
        // Both notes came with a null index and were given 1 and 2 in the order they were added.
        assertEquals(listOf(1, 2), MelvavanPrefs.diaries!!.map { it.index })

        // an edited note replaces the one with its index and moves to the end
        MelvavanPrefs.editDiary(Diary(1, null, "Praha", "Karlův most"))
        assertEquals(listOf(2, 1), MelvavanPrefs.diaries!!.map { it.index })
        assertEquals("Karlův most", MelvavanPrefs.diaries!!.last().note)

        // a new note takes the highest index in use plus one, gaps stay
        MelvavanPrefs.editDiary(Diary(4, null, "Ostrava", null))
        // deleteDiary gets only the index here, the other fields being null. Before the deletion
        // the indices are 2, 1, 4. After it they are 1, 4, so the next new note gets 4 + 1 = 5,
        // and the freed 2 is not reused.
        MelvavanPrefs.deleteDiary(Diary(2, null, null, null))
        MelvavanPrefs.editDiary(Diary(null, null, "Plzeň", null))
        assertEquals(listOf(1, 4, 5), MelvavanPrefs.diaries!!.map { it.index })
    }

    @Test
    fun quizKeepsTheBestScore() {
        // -1 means the quiz was never scored, so a stored 0 can be told apart from no score at
        // all.
        assertEquals(-1, MelvavanPrefs.getQuizzRightAnswers(7))
        MelvavanPrefs.setQuizzRightAnswers(7, 0)
        assertEquals(0, MelvavanPrefs.getQuizzRightAnswers(7))
        MelvavanPrefs.setQuizzRightAnswers(7, 3)
        // The lower 2 after 3 is ignored, because only a higher result replaces the best one.
        MelvavanPrefs.setQuizzRightAnswers(7, 2)
        assertEquals(3, MelvavanPrefs.getQuizzRightAnswers(7))
        MelvavanPrefs.setQuizzRightAnswers(7, 5)
        assertEquals(5, MelvavanPrefs.getQuizzRightAnswers(7))
    }

    @Test
    fun ratedToursAndPlacesAreRemembered() {
        MelvavanPrefs.tourCode = "ABC-123"
        // Rated tours are checked against the current tourCode, so switching the code to XYZ-999
        // reads as unrated again.
        assertFalse(MelvavanPrefs.isActualTourRated())
        MelvavanPrefs.setRatedTours("ABC-123")
        assertTrue(MelvavanPrefs.isActualTourRated())
        MelvavanPrefs.tourCode = "XYZ-999"
        assertFalse(MelvavanPrefs.isActualTourRated())

        MelvavanPrefs.setRatedPois("12")
        assertTrue(MelvavanPrefs.isPoiRated("12"))
        assertFalse(MelvavanPrefs.isPoiRated("13"))
    }

    @Test
    fun feedbackIsStoredPerKey() {
        MelvavanPrefs.setFeedback(TourRating("Strava", null, "food").apply { rating = 4f; text = "dobré" })
        MelvavanPrefs.setFeedback(TourRating("Průvodce", null, "guide").apply { rating = 5f })
        // A second rating under the key "food" replaces the first one whole, so the earlier text
        // is not kept.
        MelvavanPrefs.setFeedback(TourRating("Strava", null, "food").apply { rating = 2f })

        val stored = MelvavanPrefs.getFeedback()
        // Entries are keyed by the third constructor argument, not by the title.
        assertEquals(setOf("food", "guide"), stored.keys)
        assertEquals(2f, stored["food"]!!.rating)
        assertEquals("", stored["food"]!!.text)
        assertEquals(5f, stored["guide"]!!.rating)
    }

    @Test
    fun serverErrorBodyIsParsed() {
        val converter = MelvavanTypeConverots()
        assertEquals("Neplatný kód zájezdu",
            converter.errorFromStr("""{"error":true,"errorMsg":"Neplatný kód zájezdu"}""")?.errorMsg)
        // A null body gives null instead of throwing.
        assertNull(converter.errorFromStr(null))
        try {
            converter.errorFromStr("<html>502</html>")
            // Reaching this line means no exception was raised, so the test fails on purpose. A
            // non-JSON body must end in IOException.
            throw AssertionError("a malformed body must throw")
        } catch (e: java.io.IOException) {
        }
    }
}
