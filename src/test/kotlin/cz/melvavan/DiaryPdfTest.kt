/*
 * Takes a diary note from creation to a shared PDF. PrintingShadowWebView makes the page's print
 * adapter write the HTML last loaded with a base URL into a minimal PDF, so the test can read the
 * note text and the image path straight out of the file. The test creates a note with a gallery
 * photo, saves it, opens the export screen, shares it, and checks the shared content URI and the
 * file's contents. Its static fails flag is switched on only at the end, to check that a failed
 * print leaves the share button usable.
 */
package cz.melvavan

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.et_kutils.appContext
import cz.melvavan.AppDriver.screen
import cz.melvavan.AppDriver.waitUntil
import cz.melvavan.fragment.DiaryFragment
import cz.melvavan.fragment.DiaryNoteFragment
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.io.FileOutputStream

/**
 * Robolectric's WebView has no engine to lay out and print a page, and no PDF writer exists under
 * Robolectric: the page's print adapter writes the loaded HTML into a single PDF stream instead.
 */
@Implements(WebView::class)
class PrintingShadowWebView : ShadowWebView() {
    /**
     * fails is static, so it holds for every WebView and is read each time a write starts.
     */
    companion object {
        /** The print fails, as when the file cannot be written. */
        var fails = false
    }

    @Implementation
    protected fun createPrintDocumentAdapter(name: String): PrintDocumentAdapter = object : PrintDocumentAdapter() {
        // Layout finishes at once with changed set to true, so printing goes on to onWrite.
        override fun onLayout(old: PrintAttributes?, new: PrintAttributes?, cancel: CancellationSignal?, callback: LayoutResultCallback, extras: Bundle?) =
            callback.onLayoutFinished(PrintDocumentInfo.Builder(name).build(), true)

        override fun onWrite(pages: Array<out PageRange>?, out: ParcelFileDescriptor, cancel: CancellationSignal?, callback: WriteResultCallback) {
            // Reports a failure through the callback without writing anything.
            if (fails) return callback.onWriteFailed("Soubor nelze zapsat.")
            // ShadowWebView records the last loadDataWithBaseURL call, and its data is the page's
            // HTML.
            val page = lastLoadDataWithBaseURL.data.toByteArray()
            // A PDF header, one stream object whose length is the HTML's byte count, the HTML
            // bytes as they are, and the trailer. This is enough for the "%PDF" check and for
            // finding the text in the file.
            FileOutputStream(out.fileDescriptor).write("%PDF-1.4\n1 0 obj\n<< /Length ${page.size} >>\nstream\n".toByteArray() + page + "\nendstream\nendobj\n%%EOF\n".toByteArray())
            // Reports every page as written.
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        }
    }
}

// tall enough for the whole note form to be laid out
@Config(qualifiers = "w360dp-h1600dp", shadows = [PrintingShadowWebView::class])
@RunWith(RobolectricTestRunner::class)
class DiaryPdfTest {

    /**
     * The prefs and database outlive a test in this JVM, so they are cleared after each one.
     */
    @After
    fun forget() = AppDriver.reset()

    /**
     * Collects every view of the type, depth first. When text is given, the match is exact and
     * case-sensitive, unlike findText, and the view is cast to TextView.
     */
    private fun <T : View> find(view: View, type: Class<T>, text: String? = null): List<T> = when {
        type.isInstance(view) && (text == null || (view as TextView).text.toString() == text) -> listOf(type.cast(view)!!)
        view is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it), type, text) }
        else -> emptyList()
    }

    private fun shows(activity: MelvavanMainActivity, text: String) = find(activity.window.decorView, TextView::class.java, text).isNotEmpty()

    /**
     * single throws when the text is not shown or is shown more than once, so a tap never hits the
     * wrong view.
     */
    private fun tap(activity: MelvavanMainActivity, text: String) = find(activity.window.decorView, TextView::class.java, text).single().performClick()

    @Test
    fun aNoteWithAPhotoFromTheGalleryIsListedAndExportedToAPdf() {
        val activity = Robolectric.buildActivity(MelvavanMainActivity::class.java).setup().get()
        activity.navigator.navigate(SectionBrief().apply { title = "Deníček"; url = "melvavan://diary" })
        waitUntil { screen(activity) is DiaryFragment && shows(activity, "Nová poznámka") }

        // a new note: a photo from the gallery, title and text, saved
        tap(activity, "Nová poznámka")
        // The two edit texts are the title and the note in layout order, and the destructuring
        // below relies on that order.
        waitUntil { screen(activity) is DiaryNoteFragment && find(activity.window.decorView, EditText::class.java).size == 2 }
        // The image permission is granted first, so tapping the photo opens the choice dialog
        // rather than a permission request.
        shadowOf(appContext as Application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        activity.findViewById<View>(R.id.photoImageView)!!.performClick()
        // Picks the first option of the dialog, which starts an activity for a result.
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(0)
        val photo = File("stubs/tour/images/siena.png")
        // Answers that started intent with RESULT_OK and the photo's file URI, as the gallery
        // would.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo.absoluteFile)))
        val (title, note) = find(activity.window.decorView, EditText::class.java)
        title.setText("Večer v Sieně")
        note.setText("Palio jsme viděli z balkonu.")
        tap(activity, "Uložit")
        waitUntil { screen(activity) is DiaryFragment && shows(activity, "Večer v Sieně") && shows(activity, "Palio jsme viděli z balkonu.") }

        // the export shows the memories page and shares it as a PDF
        tap(activity, "Export do PDF")
        // Export starts PdfActivity2, and building it from that intent gives the screen the test
        // then drives.
        val pdf = Robolectric.buildActivity(PdfActivity2::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        pdf.findViewById<View>(R.id.shareButton)!!.performClick()
        // Sharing starts a chooser, and the actual share intent is carried in its EXTRA_INTENT.
        val shared = shadowOf(pdf).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // The PDF is written to the cache directory and exposed through the FileProvider URI.
        assertEquals(Uri.parse("content://cz.melvavan.fileprovider/cache/Denicek.pdf"), shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        val text = File(pdf.cacheDir, "Denicek.pdf").readText()
        assertTrue(text.startsWith("%PDF"))
        assertTrue(text.contains("Večer v Sieně") && text.contains("Palio jsme viděli z balkonu."))
        // the page shows the photo by its name in the app's files, where the page's base URL points
        val src = Regex("<img style=\"float: left\" src=\"([^\"]+)\">").find(text)!!.groupValues[1]
        assertArrayEquals(photo.readBytes(), File(appContext.filesDir, src).readBytes())

        // a print that fails leaves the button ready for another try
        PrintingShadowWebView.fails = true
        pdf.findViewById<View>(R.id.shareButton)!!.performClick()
        assertTrue(pdf.findViewById<View>(R.id.shareButton)!!.isEnabled && !pdf.findViewById<View>(R.id.progressFrameLayout)!!.isShown)
    }
}
