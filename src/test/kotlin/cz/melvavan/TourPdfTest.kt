/*
 * Runs the PDF screen on the example tour. It checks that the preview pages show the tour and then
 * the diary notes, in order, and that the share button sends the written file. Under Robolectric,
 * BitmapShadowPdfDocument takes over PdfDocument's native calls: pages draw onto bitmaps and
 * writeTo writes a fixed minimal PDF, so the activity's write step completes. The shown helper
 * flattens the preview into texts and image file names, depth first. One shared iterator then
 * matches that list against the expected sequence. Two diary notes are stored first: one whose
 * photo file exists and one whose file is never created.
 */
package cz.melvavan

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import cz.jalmevel.et_kutils.appContext
import cz.melvavan.AppDriver.waitUntil
import cz.melvavan.model.Diary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.io.OutputStream

/**
 * PdfDocument's PDF writer is native code that Robolectric lacks (in either graphics mode): the pages
 * are drawn on bitmaps and the document is written as an empty PDF.
 */
@Implements(PdfDocument::class)
class BitmapShadowPdfDocument {
    /**
     * A nonzero handle in place of the native document; none of the shadowed methods below reads
     * it.
     */
    @Implementation
    protected fun nativeCreateDocument(): Long = 1

    /**
     * Page's constructor is not public, so reflection builds a real Page. Its canvas draws into an
     * ARGB bitmap of the page's own width and height, and that bitmap is the only place the
     * drawing is kept.
     */
    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page = ReflectionHelpers.callConstructor(
        PdfDocument.Page::class.java,
        ClassParameter.from(Canvas::class.java, Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888))),
        ClassParameter.from(PdfDocument.PageInfo::class.java, info)
    )

    /**
     * Nothing is recorded per page, so any number of pages can be finished.
     */
    @Implementation
    protected fun finishPage(page: PdfDocument.Page) = Unit

    /**
     * Whatever pages were drawn, the file gets the same few bytes; the test checks only that the
     * file exists.
     */
    @Implementation
    protected fun writeTo(out: OutputStream) = out.write("%PDF-1.4\n%%EOF\n".toByteArray())
}

@Config(shadows = [BitmapShadowPdfDocument::class])
@RunWith(RobolectricTestRunner::class)
class TourPdfTest {

    /**
     * Declaring the field evaluates AppDriver.server whenever a test instance is created; the
     * field is not read again.
     */
    private val server = AppDriver.server

    /** The texts and images (by the example tour's file they show) of the pages, in order. */
    private fun shown(view: View): List<String> = when {
        view is TextView -> listOf(view.text.toString().trim())
        // Robolectric records the path a bitmap was decoded from. The image is named by the file
        // in stubs/tour/images that has the same bytes, and when no file matches, first throws and
        // the test fails.
        view is ImageView -> listOf(File(shadowOf((view.drawable as BitmapDrawable).bitmap).createdFromPath).readBytes().let { image ->
            File("stubs/tour/images").listFiles()!!.first { it.readBytes().contentEquals(image) }.name
        })
        // Children are visited in index order, depth first, so the list follows the pages' child
        // order.
        view is ViewGroup -> (0 until view.childCount).flatMap { shown(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun theToursPdfShowsTheTourAndTheDiaryAndIsShared() {
        AppDriver.loggedIn()
        // The photo is copied from the example images, so this note's image resolves to siena.png;
        // the second note's file under filesDir is never created.
        val photo = File(appContext.filesDir, "vecer.png").apply { File("stubs/tour/images/siena.png").copyTo(this) }
        MelvavanPrefs.editDiary(Diary(null, photo.path, "Večer v Sieně", "Palio jsme viděli z balkonu."))
        MelvavanPrefs.editDiary(Diary(null, File(appContext.filesDir, "smazana.png").path, "Smazaná fotka", "Fotka se ztratila."))

        val pdf = Robolectric.buildActivity(PdfActivity::class.java).setup().get()
        waitUntil { pdf.findViewById<View>(R.id.progressBar)!!.visibility == View.GONE }
        val shown = shown(pdf.findViewById(R.id.layoutPdfPreview)!!)
        assertEquals("Toskánsko: města a vinice", shown.first())
        // One iterator serves both checks. Each any consumes elements up to and including its
        // match, so the listed texts must appear in this order, with other items allowed between
        // them. Whatever follows the last match is left for the final assertEquals. If Odjezd were
        // shown before its heading, the search for the heading would pass it, and the later search
        // for Odjezd would then fail.
        val rest = shown.iterator()
        listOf(
            "Toskánsko: města a vinice", "zajezd.png",
            "INFORMACE K ZÁJEZDU", "Odjezd", "Sraz je v 5:45 u stání č. 12. S sebou pas a kartu pojištěnce.",
            "https://www.example.com/pokyny.pdf", "Pojištění",
            "PROGRAM ZÁJEZDU", "1. den: Florencie", "Ráno příjezd do Florencie, procházka historickým centrem.", "Místa dne",
            "2. den: Siena a vinice", "Florencie", "Kolébka renesance", "florencie.png",
            "Siena", "Město palia", "siena.png", "Dostihy na Piazza del Campo se běží 2. července a 16. srpna."
        ).forEach { assertTrue("$it (in order) in $shown", rest.asSequence().any { s -> s == it }) }
        // the notes last; the one whose photo is gone without it
        assertEquals(listOf("Večer v Sieně", "siena.png", "Palio jsme viděli z balkonu.", "Smazaná fotka", "Fotka se ztratila."), rest.asSequence().toList())

        pdf.findViewById<View>(R.id.buttonSendEmail)!!.performClick()
        // The send intent arrives wrapped in a chooser, under EXTRA_INTENT.
        val shared = shadowOf(pdf).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertEquals("application/pdf", shared.type)
        // The stream is the FileProvider URI of files/diary.pdf under the app's authority.
        assertEquals(Uri.parse("content://cz.melvavan.fileprovider/files/diary.pdf"), shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        // The receiver can read the URI only with the grant flag, and the file the URI names has
        // to exist in filesDir.
        assertTrue(shared.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0 && File(pdf.filesDir, "diary.pdf").isFile)
    }
}
