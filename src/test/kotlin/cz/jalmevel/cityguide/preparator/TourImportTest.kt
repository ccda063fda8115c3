/*
 * Each import calls importCustomUrl and records the callbacks in an Outcome. It then idles the
 * main looper until handleErrorMessage reports a code. The DAOs are read on Dispatchers.IO through
 * db, or as LiveData through await. The tests cover a full import, the LiveData relation queries,
 * a 404 and a malformed file that keeps the earlier data, and clearing all tables. Every test
 * builds on its own import of 1.xml.
 */
package cz.jalmevel.cityguide.preparator

import android.os.Looper.getMainLooper
import androidx.lifecycle.LiveData
import androidx.test.core.app.ApplicationProvider
import cz.jalmevel.cityguide.DB
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.constant.SectionType
import cz.jalmevel.cityguide.utils.extractAttrs
import cz.jalmevel.et_importer.ImporterProgressListener
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.html.utils.BlockRenderer
import cz.melvavan.MelvavanTypeConverots
import cz.melvavan.model.QuizzType
import cz.melvavan.tourserver.TourServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Imports the example tour of stubs/tour, served by the stand-in TourServer on 127.0.0.1 under
 * /data/ (c.preparatorUrl points there), into the database and reads it back.
 */
@RunWith(RobolectricTestRunner::class)
class TourImportTest {

    private val tourDir = File("stubs/tour")
    private val server = TourServer(tourDir)

    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun setUp() {
        // The address start returns is followed directly by "data/", so it already ends with a
        // slash.
        c.preparatorUrl = server.start() + "data/"
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Holds what the import's callbacks report: the code and message, whether results ran, and the
     * last progress pair.
     */
    private class Outcome(var code: Int? = null, var msg: String? = null, var results: Boolean = false, var progress: Pair<Int, Int>? = null)

    private fun import(file: String): Outcome {
        val outcome = Outcome()
        CityguidePreparatorRepository().importCustomUrl(
            c.preparatorUrl + file,
            ApplicationProvider.getApplicationContext(),
            handleErrorMessage = { code, msg -> outcome.code = code; outcome.msg = msg },
            results = { outcome.results = true },
            progressListener = object : ImporterProgressListener {
                override fun onProgress(done: Int, total: Int) { outcome.progress = done to total }
            }
        )
        // A code is reported on success (IMPORT_OK) too, so it marks the end of every import.
        idleUntil { outcome.code != null }
        // One more idle runs callbacks posted after the code, such as results, before the Outcome
        // is checked.
        shadowOf(getMainLooper()).idle()
        return outcome
    }

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        // On timeout this returns quietly, so the caller's assertions are what fail.
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun <T> LiveData<T>.await(): T? {
        var value: T? = null
        // A separate flag is needed because null is a valid emitted value and cannot mean "nothing
        // yet".
        var set = false
        observeForever { value = it; set = true }
        idleUntil { set }
        return value
    }

    /**
     * Runs the DAO call on Dispatchers.IO and blocks until it finishes, keeping the query off the
     * main thread.
     */
    private fun <T> db(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }

    @Test
    fun importsExampleTour() {
        val outcome = import("1.xml")
        assertEquals(IMPORT_OK, outcome.code)
        assertNull(outcome.msg)
        assertTrue(outcome.results)
        // the tour file, then 8 distinct files it names
        assertEquals(9 to 9, outcome.progress)

        val sections = db { DB.sectionDao().getFullAllList() }!!
        val root = sections.first()
        assertEquals(1L, root.guid)
        assertEquals(SectionType.ROOT_MELVAVAN.value, root.type)
        // children in file order, all after the root
        assertEquals(listOf(10L, 20L, 30L, 40L, 50L, 60L, 70L), sections.filter { it.sectionSection == 1L }.map { it.guid })
        // The root comes first and has the smallest sortIndex of all the sections.
        assertTrue(sections.drop(1).all { it.sortIndex!! > root.sortIndex!! })
        val header = sections.first { it.guid == 11L }
        assertEquals(10L, header.sectionSection)
        assertEquals(SectionType.HEADER.value, header.type)

        // downloaded files: the local copy of each named file
        val rootImage = PreparatorUtils.getLocalFilePath(root.thumbnailPath?.value)
        assertArrayEquals(File(tourDir, "images/zajezd.png").readBytes(), File(rootImage!!).readBytes())
        val info = sections.first { it.guid == 10L }
        val topImage = info.controls.first { it.type == ControlType.TOP_IMAGE.value }.options!!.first().path!!.value
        assertNotNull(PreparatorUtils.getLocalFilePath(topImage))
        // A path the tour never named has no local copy, so null is returned.
        assertNull(PreparatorUtils.getLocalFilePath("images/neni.png"))

        val program = sections.first { it.guid == 20L }
        assertEquals(listOf(201L, 202L), program.items.sortedBy { it.sortIndex }.map { it.guid })
        assertTrue(program.controls.any { it.type == ControlType.BUBBLE_COUNT.value })
        val day2 = program.items.first { it.guid == 202L }
        assertEquals(listOf("images/den2.png", "images/siena.png"), day2.extractAttrs(AttributeType.SLIDER_IMAGE).map { it.path!!.value })
        assertNotNull(day2.releaseDate)

        val place = sections.first { it.guid == 30L }.items.first { it.guid == 301L }
        // A delta of 0.0 means the latitude must match exactly.
        assertEquals(43.7731, place.latitude!!, 0.0)
        assertEquals("301", place.extractAttrs(AttributeType.MELVAVAN_ID).single().value)
        val rating = place.extractAttrs(AttributeType.RATING).single()
        assertEquals("4.5" to "12x", rating.value to rating.text)
        val gpx = place.extractAttrs(AttributeType.GPX).single()
        assertArrayEquals(File(tourDir, "files/florencie.gpx").readBytes(), PreparatorUtils.getLocalFileFromPath(gpx.path!!.value!!).readBytes())

        // places are the items with melvavan:// URLs
        assertEquals(setOf(301L, 302L), db { DB.itemDao().loadByUrlsNoLiveData("melvavan://%") }!!.map { it.guid }.toSet())

        // one quiz of each type, read as the quiz screens read it (question texts are block JSON)
        val quizTypes = sections.first { it.guid == 40L }.items.map {
            // Each quiz item's first attribute holds the quiz, read as its first page's first
            // element.
            val element = MelvavanTypeConverots().quizzFromStr(it.attributes.first().value)!!.pages!![0].elements!![0]
            assertEquals(1, BlockRenderer.getWidgetsFromJson(element.description!!).size)
            element.type
        }
        assertEquals(setOf(QuizzType.SINGLE_CHOICE, QuizzType.SORT_LIST, QuizzType.SELECT_PAIRS), quizTypes.toSet())
        // Items are sorted by sortIndex. Each one is reduced to the value of its attribute of type
        // 1002.
        assertEquals(listOf("ubytovani", "pruvodce", "doprava"),
            sections.first { it.guid == 50L }.items.sortedBy { it.sortIndex }.map { i -> i.attributes.first { it.type == 1002 }.value })
    }

    @Test
    fun liveDataQueriesFollowRelations() {
        assertEquals(IMPORT_OK, import("1.xml").code)
        // These queries return LiveData and run on their own, so await is used instead of db.
        assertEquals(1L, DB.sectionDao().loadFullByType(SectionType.ROOT_MELVAVAN.value).await()!!.guid)
        // 8 is the root plus its seven child sections 10 to 70.
        assertEquals(8, DB.sectionDao().loadFullWithChildren(1L).await()!!.size)
        assertEquals(listOf(10L, 11L), DB.sectionDao().loadFullWithGrandchildren(10L).await()!!.map { it.guid })
        assertEquals(202L, DB.itemDao().loadFullByGuid(202L).await()!!.guid)
        // Asked for 202 then 201, the result still comes back as 201, 202.
        assertEquals(listOf(201L, 202L), DB.itemDao().loadFullByGuids(listOf(202L, 201L)).await()!!.map { it.guid })
        // the POIS attribute of day 2 names places by URL
        val urls = DB.itemDao().loadFullByGuid(202L).await()!!.extractAttrs(AttributeType.POIS).first().value!!.split(',').map { it.trim() }
        // The trimmed URLs from POIS resolve to the two places.
        assertEquals(setOf(301L, 302L), DB.itemDao().loadFullByUrls(urls).await()!!.map { it.guid }.toSet())
    }

    @Test
    fun missingTourFileIsReported() {
        val outcome = import("2.xml")
        // 2.xml is missing from stubs/tour, so the server answers 404 and the message includes
        // that status.
        assertEquals(IMPORT_ERROR_DOWNLOAD, outcome.code)
        assertTrue(outcome.msg!!.contains("404"))
        assertFalse(outcome.results)
        // A failed download leaves the database empty.
        assertTrue(db { DB.sectionDao().getFullAllList() }!!.isEmpty())
    }

    @Test
    fun malformedTourFileIsReportedAndOldContentKept() {
        assertEquals(IMPORT_OK, import("1.xml").code)
        val brokenDir = tmp.newFolder()
        // A tour file cut off mid-tag, so the parser fails.
        File(brokenDir, "1.xml").writeText("<tour><section guid=\"1\"")
        val brokenServer = TourServer(brokenDir)
        c.preparatorUrl = brokenServer.start() + "data/"
        // finally stops the second server even when import throws.
        val outcome = try { import("1.xml") } finally { brokenServer.stop() }
        assertEquals(IMPORT_ERROR_FORMAT, outcome.code)
        assertNotNull(outcome.msg)
        assertFalse(outcome.results)
        // The 9 sections from the first import are still there after the failed import.
        assertEquals(9, db { DB.sectionDao().getFullAllList() }!!.size)
    }

    @Test
    fun clearAllTablesLeavesDatabaseEmpty() {
        assertEquals(IMPORT_OK, import("1.xml").code)
        db { DB.clearAllTables() }
        assertTrue(db { DB.sectionDao().getFullAllList() }!!.isEmpty())
        // "%" matches every URL, so an empty result means no items are left.
        assertTrue(db { DB.itemDao().loadByUrlsNoLiveData("%") }!!.isEmpty())
        assertNull(db { DB.sectionDao().loadFullByGuidNoLiveData(1L) })
    }
}
