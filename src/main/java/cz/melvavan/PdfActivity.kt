/*
 * Builds a shareable PDF of trip content on Android by extending a PDF-creator activity. onCreate
 * starts generation under the name "diary", and the getHeaderView and getBodyViews overrides
 * supply the page header and the content. getBodyViews blocks on an IO dispatcher to read melvavan
 * items, all sections and the root section from App.database, reads diaries and rootGuid from
 * MelvavanPrefs, and turns them into text, image and spacer views. getImageView is the shared
 * helper that loads a local image at a fixed height. When the user presses next, onNextClicked
 * shares the saved file through a FileProvider content URI.
 */
package cz.melvavan

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ProgressBar

import androidx.core.content.FileProvider

import com.tejpratapsingh.pdfcreator.activity.PDFCreatorActivity
import com.tejpratapsingh.pdfcreator.utils.PDFUtil
import com.tejpratapsingh.pdfcreator.views.PDFBody
import com.tejpratapsingh.pdfcreator.views.PDFHeaderView
import com.tejpratapsingh.pdfcreator.views.basic.PDFHorizontalView
import com.tejpratapsingh.pdfcreator.views.basic.PDFImageView
import com.tejpratapsingh.pdfcreator.views.basic.PDFLineSeparatorView
import com.tejpratapsingh.pdfcreator.views.basic.PDFTextView
import com.tejpratapsingh.pdfcreator.views.basic.PDFVerticalView

import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.visible

import java.io.File
import java.net.URLConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * Holds no fields, so every call to getBodyViews rereads the database and preferences.
 */
class PdfActivity : PDFCreatorActivity() {

    /**
     * Starts generation right after the base setup. Both listener callbacks call visible(false) on
     * progressBar, so the indicator is cleared whether the PDF was written or generation failed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        createPDF("diary", object : PDFUtil.PDFUtilListener {

            override fun pdfGenerationSuccess(savedPDFFile: File?) {
                findViewById<ProgressBar>(R.id.progressBar).visible(false)
            }

            override fun pdfGenerationFailure(exception: Exception?) {
                findViewById<ProgressBar>(R.id.progressBar).visible(false)
            }
        })
    }

    override fun onCreateView(
        name: String,
        context: Context,
        attrs: AttributeSet
    ): View? {
        val view = super.onCreateView(name, context, attrs)

        view?.let {
            view.findViewById<Button>(R.id.buttonSendEmail)
        }

        return view
    }

    /**
     * savedPDFFile must be non-null, because the !! throws otherwise. The authority packageName +
     * ".fileprovider" must match a FileProvider declared for the app, or getUriForFile throws
     * IllegalArgumentException. The MIME type is guessed from the file name's extension.
     */
    override fun onNextClicked(savedPDFFile: File?) {
        val share = Intent(Intent.ACTION_SEND)
        val pdfUri: Uri = FileProvider.getUriForFile(
            applicationContext,
            applicationContext
                .packageName + ".fileprovider", savedPDFFile!!
        )
        share.setDataAndType(
            pdfUri,
            URLConnection.guessContentTypeFromName(savedPDFFile.name)
        )
        // Without this flag, the app picked in the chooser could not read the content URI, because
        // the file stays in this app's storage.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        share.putExtra(
            Intent.EXTRA_STREAM,
            pdfUri
        )
        // createChooser makes the user pick the target app each time instead of using a saved
        // default.
        startActivity(Intent.createChooser(share, "Share File"))
    }

    /**
     * Returns a fresh, empty header for every page, and the page index is ignored.
     */
    override fun getHeaderView(page: Int): PDFHeaderView {
        return PDFHeaderView(this)
    }

    /**
     * Page order: root section, "INFORMACE K ZÁJEZDU", "PROGRAM ZÁJEZDU",
     * melvavan items, then diaries. A section whose title is not found is skipped without any
     * placeholder.
     */
    override fun getBodyViews(): PDFBody {
        val pdfBody = PDFBody()

        val diaries = MelvavanPrefs.diaries
        val rootGuid = MelvavanPrefs.rootGuid
        var data: List<ItemFull>? = null
        // runBlocking on Dispatchers.IO runs the query off the calling thread but still waits for
        // it, so data is set through the captured var before any view is built.
        runBlocking(Dispatchers.IO) {
            data = App.database.itemDao().loadByUrlsNoLiveData("melvavan://%")
        }

        var allSections: List<SectionFull>? = null
        var rootSection: SectionFull? = null
        // Both section queries share one blocking block. A rootGuid with no matching section
        // leaves rootSection null, and the root block below is then skipped entirely.
        runBlocking(Dispatchers.IO) {
            allSections = App.database.sectionDao().getFullAllList()
            rootSection = App.database.sectionDao().loadFullByGuidNoLiveData(rootGuid)
        }

        // The root section becomes one vertical view holding a centered H1 title and an optional
        // thumbnail.
        rootSection?.let { section ->
            val vertical = PDFVerticalView(getAppContext())

            val headerText = PDFTextView(getAppContext(), PDFTextView.PDF_TEXT_SIZE.H1).let {
                it.setText(
                    SpannableString(Html.fromHtml(section.title))
                )
            }
            headerText.view.apply {
                gravity = Gravity.CENTER
            }
            vertical.addView(headerText)

            // getImageView returns null for a missing path or a failed load, so the thumbnail and
            // its 20-pixel spacer are either both added or both left out.
            getImageView(section.thumbnailPath?.value)?.let {
                vertical.addView(it)

                val space2 = PDFLineSeparatorView(applicationContext).let {
                    it.setBackgroundColor(Color.TRANSPARENT)
                }
                // Spacer height is in layout pixels. A transparent separator works only as
                // vertical gap.
                space2.view.layoutParams.height = 20
                vertical.addView(space2)
            }



            pdfBody.addView(vertical)
        }

        // Sections are looked up by their titles
        allSections?.firstOrNull { it.title == "INFORMACE K ZÁJEZDU" }?.let { section ->
            val headerText = PDFTextView(getAppContext(), PDFTextView.PDF_TEXT_SIZE.H2).let {
                it.setText(
                    SpannableString(Html.fromHtml(section.title))
                )
            }
            headerText.view.apply {
                gravity = Gravity.CENTER
            }
            // The section heading goes straight into pdfBody, not into a vertical view, so it is a
            // separate body element ahead of its items.
            pdfBody.addView(headerText)

            // Items are sorted by ascending sortIndex, and sortedBy is stable, so ties keep the
            // DAO order. Each item becomes one vertical view: a centered H3 title, the
            // left-aligned HTML body, then one link line per ATTACHMENT_PDF attribute. Each part
            // appears only when its data is non-null.
            section.items?.sortedBy { it.sortIndex }?.forEach { item ->
                val vertical = PDFVerticalView(getAppContext())

                item.title?.let { title ->
                    val headerText = PDFTextView(getAppContext(), PDFTextView.PDF_TEXT_SIZE.H3).let {
                        it.setText(
                            SpannableString(Html.fromHtml(title))
                        )
                    }
                    headerText.view.apply {
                        gravity = Gravity.CENTER
                    }
                    vertical.addView(headerText)
                }

                item.textHtml?.let { textHtml ->
                    val headerText = PDFTextView(getAppContext(), PDFTextView.PDF_TEXT_SIZE.P).let {
                        it.setText(
                            SpannableString(Html.fromHtml(textHtml))
                        )
                    }
                    headerText.view.apply {
                        gravity = Gravity.LEFT
                    }

                    vertical.addView(headerText)
                }

                item.attributes?.filter { it.type == AttributeType.ATTACHMENT_PDF.value }?.forEach { attribute ->
                    val headerText = PDFTextView(getAppContext(), PDFTextView.PDF_TEXT_SIZE.P).let {
                        // The URL serves as both the link target and the visible text; for
                        // example, a url of doc.pdf yields an anchor whose text is doc.pdf.
                        it.setText(
                            SpannableString(Html.fromHtml("<a href=\"" + attribute.url + "\">" + attribute.url + "</a>"))
                        )
                    }
                    headerText.view.apply {
                        gravity = Gravity.LEFT
                    }
                    vertical.addView(headerText)
                }

                pdfBody.addView(vertical)
            }
        }

        // This section uses the same layout as the one above, with POIS attribute text inserted
        // between the body HTML and the attachment links. Titles are compared exactly, so any
        // difference in case or spacing skips the section. When titles repeat, only the first
        // match in allSections is used.
        allSections?.firstOrNull { it.title == "PROGRAM ZÁJEZDU" }?.let { section ->
            val headerText = PDFTextView(getAppContext(), PDFTextView.PDF_TEXT_SIZE.H2).let {
                it.setText(
                    SpannableString(Html.fromHtml(section.title))
                )
            }
            headerText.view.apply {
                gravity = Gravity.CENTER
            }
            pdfBody.addView(headerText)

            section.items?.sortedBy { it.sortIndex }?.forEach { item ->
                val vertical = PDFVerticalView(getAppContext())

                item.title?.let { title ->
                    val headerText = PDFTextView(getAppContext(), PDFTextView.PDF_TEXT_SIZE.H3).let {
                        it.setText(
                            SpannableString(Html.fromHtml(title))
                        )
                    }
                    headerText.view.apply {
                        gravity = Gravity.CENTER
                    }
                    vertical.addView(headerText)
                }

                item.textHtml?.let { textHtml ->
                    val headerText = PDFTextView(getAppContext(), PDFTextView.PDF_TEXT_SIZE.P).let {
                        it.setText(
                            SpannableString(Html.fromHtml(textHtml))
                        )
                    }
                    headerText.view.apply {
                        gravity = Gravity.LEFT
                    }

                    vertical.addView(headerText)
                }

                // Only POIS attributes with non-null text are kept, so Html.fromHtml never
                // receives a null here.
                item.attributes?.filter { it.type == AttributeType.POIS.value && it.text != null }?.forEach { attribute ->
                    val headerText = PDFTextView(getAppContext(), PDFTextView.PDF_TEXT_SIZE.P).let {
                        it.setText(
                            SpannableString(Html.fromHtml(attribute.text))
                        )
                    }

                    headerText.view.apply {
                        gravity = Gravity.LEFT
                    }

                    vertical.addView(headerText)
                }

                item.attributes?.filter { it.type == AttributeType.ATTACHMENT_PDF.value }?.forEach { attribute ->
                    val headerText = PDFTextView(getAppContext(), PDFTextView.PDF_TEXT_SIZE.P).let {
                        it.setText(
                            SpannableString(Html.fromHtml("<a href=\"" + attribute.url + "\">" + attribute.url + "</a>"))
                        )
                    }
                    headerText.view.apply {
                        gravity = Gravity.LEFT
                    }
                    vertical.addView(headerText)
                }

                pdfBody.addView(vertical)
            }
        }

        // Unlike section items, melvavan items are added to pdfBody piece by piece rather than
        // wrapped in one vertical view. They keep the order the query returned.
        if(data != null) {
            data?.forEach { poi ->
                poi.title?.let { title ->
                    val headerText = PDFTextView(getAppContext(), PDFTextView.PDF_TEXT_SIZE.H2).let {
                        it.setText(
                            SpannableString(Html.fromHtml(title))
                        )
                    }
                    headerText.view.apply {
                        gravity = Gravity.CENTER
                    }
                    pdfBody.addView(headerText)
                }

                poi.subtitle?.let { subtitle ->
                    val headerText = PDFTextView(getAppContext(), PDFTextView.PDF_TEXT_SIZE.P).let {
                        it.setText(
                            SpannableString(Html.fromHtml(subtitle))
                        )
                    }
                    headerText.view.apply {
                        gravity = Gravity.LEFT
                    }

                    pdfBody.addView(headerText)
                }

                // Builds one horizontal row per item from its SLIDER_IMAGE attributes. Images
                // whose path is null or fails to load are skipped, and the row is added even when
                // it is empty.
                val horizontal = PDFHorizontalView(getAppContext())
                poi.attributes?.filter { it.type == AttributeType.SLIDER_IMAGE.value }?.forEach {
                    val path = it.path?.value
                    getImageView(path)?.let {
                        horizontal.addView(it)
                    }
                }
                pdfBody.addView(horizontal)


                // An EXPANDABLE_HTML attribute with null textHtml adds nothing.
                poi.attributes?.filter { it.type == AttributeType.EXPANDABLE_HTML.value }?.forEach {
                    val textHtml = it?.textHtml
                    if (textHtml != null) {
                        val headerText =
                            PDFTextView(getAppContext(), PDFTextView.PDF_TEXT_SIZE.P).let {
                                it.setText(
                                    SpannableString(Html.fromHtml(textHtml))
                                )
                            }
                        headerText.view.apply {
                            gravity = Gravity.LEFT
                        }

                        pdfBody.addView(headerText)
                    }
                }
            }
        }

        // Each diary entry becomes one vertical block: an H1 title, a 20-pixel gap, a 300-pixel
        // image with a gap, the note, and a closing gap. A null diaries value adds no pages.
        diaries?.forEach { d ->

            val vertical = PDFVerticalView(getAppContext())

            val headerText = PDFTextView(getAppContext(), PDFTextView.PDF_TEXT_SIZE.H1).let {
                it.setText(d.title)
            }
            headerText.view.apply {
                gravity = Gravity.CENTER
            }
            vertical.addView(headerText)

            val space = PDFLineSeparatorView(applicationContext).let {
                it.setBackgroundColor(Color.TRANSPARENT)
            }
            space.view.layoutParams.height = 20
            vertical.addView(space)

            // A null imagePath still becomes a File rather than being skipped. If loading throws,
            // the empty catch leaves out both the image and the spacer after it, while the title
            // and note still appear.
            val file = File(d.imagePath ?: "")
            try {
                val image = PDFImageView(applicationContext).let {
                    it.setImageFile(file)
                }

                image.view.layoutParams.height = 300
                vertical.addView(image)

                val space2 = PDFLineSeparatorView(applicationContext).let {
                    it.setBackgroundColor(Color.TRANSPARENT)
                }
                space2.view.layoutParams.height = 20
                vertical.addView(space2)
            } catch (e: Exception) {
            }

            val headerText2 = PDFTextView(getAppContext(), PDFTextView.PDF_TEXT_SIZE.P).let {
                it.setText(d.note)
            }

            vertical.addView(headerText2)

            val space3 = PDFLineSeparatorView(applicationContext).let {
                it.setBackgroundColor(Color.TRANSPARENT)
            }
            space3.view.layoutParams.height = 20
            vertical.addView(space3)

            pdfBody.addView(vertical)
        }

        return pdfBody
    }

    /**
     * Loads a local image into a view 200 pixels high and blocks on Dispatchers.IO until done. The
     * outer let returns the inner path?.let, so a null path gives null rather than an empty view;
     * for example, getImageView(null) returns null and callers add nothing. If construction or
     * loading throws, the result stays null.
     */
    fun getImageView(path: String?): PDFImageView? {
        var pdfImageView: PDFImageView? = null
        runBlocking(Dispatchers.IO) {
            try {
                pdfImageView = PDFImageView(applicationContext)?.let { view ->
                    path?.let {
                        view.setImageFile(
                            PreparatorUtils.getLocalFileFromPath(path)
                        )
                    }
                }

                // The height is set only after a successful load. Diary images use 300 pixels
                // instead of this 200.
                pdfImageView?.view?.layoutParams?.height = 200

            } catch (e: Exception) {
            }
        }

        return pdfImageView
    }
}
