// Stand-in for pdfcreator's PDFCreatorActivity (com.tejpratapsingh:pdfcreator): no registry serves the
// library. createPDF lays out the subclass's header and body views on A4 pages, shows the pages, writes
// them with android.graphics.pdf.PdfDocument into the app's files, and the share button (enabled once
// the file is written) hands the file to onNextClicked. Its layout is res/layout/activity_pdf_creator.xml.
package com.tejpratapsingh.pdfcreator.activity

import android.graphics.Color
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.tejpratapsingh.pdfcreator.utils.PDFUtil
import com.tejpratapsingh.pdfcreator.views.PDFBody
import com.tejpratapsingh.pdfcreator.views.PDFHeaderView
import cz.melvavan.R
import java.io.File

abstract class PDFCreatorActivity : AppCompatActivity() {

    private var savedPDFFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_creator)
        findViewById<View>(R.id.buttonSendEmail)!!.setOnClickListener { onNextClicked(savedPDFFile) }
    }

    /** The header of the page (0 for the first). */
    protected abstract fun getHeaderView(page: Int): PDFHeaderView

    protected abstract fun getBodyViews(): PDFBody

    protected abstract fun onNextClicked(savedPDFFile: File?)

    /**
     * Once the screen shows (with the progress bar), lays the views out on pages and shows them, then
     * writes `files/[fileName].pdf`. A body view goes on the next page when it does not fit on the
     * current one; one taller than a page is cut at the page's end.
     */
    protected fun createPDF(fileName: String, listener: PDFUtil.PDFUtilListener) {
        findViewById<View>(R.id.progressBar)!!.visibility = View.VISIBLE
        Handler(Looper.getMainLooper()).post {
            try {
                val pages = layOut(getBodyViews())
                val preview = findViewById<LinearLayout>(R.id.layoutPdfPreview)!!
                pages.forEach { preview.addView(it, LinearLayout.LayoutParams(WIDTH, HEIGHT).apply { bottomMargin = MARGIN }) }
                val file = File(filesDir, "$fileName.pdf")
                write(pages, file)
                savedPDFFile = file
                findViewById<View>(R.id.buttonSendEmail)!!.isEnabled = true
                listener.pdfGenerationSuccess(file)
            } catch (e: Exception) {
                listener.pdfGenerationFailure(e)
            }
        }
    }

    private fun layOut(body: PDFBody): List<LinearLayout> {
        val pages = ArrayList<LinearLayout>()
        var free = 0
        for (child in body.childViews) {
            val height = measure(child.view)
            if (pages.isEmpty() || height > free && pages.last().childCount > 1) {
                val page = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    setBackgroundColor(Color.WHITE)
                    setPadding(MARGIN, MARGIN, MARGIN, MARGIN)
                    addView(getHeaderView(pages.size).view)
                }
                pages += page
                free = HEIGHT - 2 * MARGIN - measure(page.getChildAt(0))
            }
            pages.last().addView(child.view)
            free -= height
        }
        return pages
    }

    /** The view's height on a page. */
    private fun measure(view: View): Int {
        val height = view.layoutParams.height
        view.measure(
            MeasureSpec.makeMeasureSpec(WIDTH - 2 * MARGIN, MeasureSpec.EXACTLY),
            if (height >= 0) MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY) else MeasureSpec.UNSPECIFIED
        )
        return view.measuredHeight
    }

    private fun write(pages: List<LinearLayout>, file: File) {
        val document = PdfDocument()
        try {
            pages.forEachIndexed { index, page ->
                page.measure(MeasureSpec.makeMeasureSpec(WIDTH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(HEIGHT, MeasureSpec.EXACTLY))
                page.layout(0, 0, WIDTH, HEIGHT)
                val pdfPage = document.startPage(PdfDocument.PageInfo.Builder(WIDTH, HEIGHT, index + 1).create())
                page.draw(pdfPage.canvas)
                document.finishPage(pdfPage)
            }
            file.outputStream().use { document.writeTo(it) }
        } finally {
            document.close()
        }
    }

    private companion object {
        /** A4 in points. */
        const val WIDTH = 595
        const val HEIGHT = 842
        const val MARGIN = 24
    }
}
