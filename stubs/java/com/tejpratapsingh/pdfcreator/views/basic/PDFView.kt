// Stand-in for pdfcreator's basic views (com.tejpratapsingh:pdfcreator): no registry serves the library.
// Each wraps the Android view (`view`) that PDFCreatorActivity lays out on the A4 pages; sizes are in the
// page's points (a pixel of the page's canvas), the page's content being 547 wide.
package com.tejpratapsingh.pdfcreator.views.basic

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.io.FileNotFoundException

/** A piece of a PDF page, as wide as its parent and as tall as its content. */
open class PDFView<V : View>(val view: V) {
    init {
        view.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
    }
}

/** Views one under another. */
open class PDFVerticalView(context: Context) :
    PDFView<LinearLayout>(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }) {

    fun addView(child: PDFView<*>) = view.addView(child.view)
}

/** Views side by side, sharing the width equally. */
class PDFHorizontalView(context: Context) : PDFView<LinearLayout>(LinearLayout(context)) {

    fun addView(child: PDFView<*>) {
        (child.view.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 1f }
        view.addView(child.view)
    }
}

/** Black text; the headings bold. */
class PDFTextView(context: Context, size: PDF_TEXT_SIZE) : PDFView<TextView>(TextView(context)) {

    enum class PDF_TEXT_SIZE(val points: Float) { H1(24f), H2(20f), H3(15f), P(11f) }

    init {
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.points)
        view.setTextColor(Color.BLACK)
        if (size != PDF_TEXT_SIZE.P) view.typeface = Typeface.DEFAULT_BOLD
    }

    fun setText(text: CharSequence?): PDFTextView {
        view.text = text
        return this
    }
}

/** An image fitted into its box. */
class PDFImageView(context: Context) : PDFView<ImageView>(ImageView(context)) {

    /** Shows the image file; throws FileNotFoundException when there is no image to read there. */
    fun setImageFile(file: File): PDFImageView {
        val bitmap = BitmapFactory.decodeFile(file.path)?.takeIf { file.isFile }
        view.setImageBitmap(bitmap ?: throw FileNotFoundException(file.path))
        return this
    }
}

/** A black line across, 1 point high. */
class PDFLineSeparatorView(context: Context) : PDFView<View>(View(context)) {

    init {
        view.layoutParams.height = 1
        view.setBackgroundColor(Color.BLACK)
    }

    fun setBackgroundColor(color: Int): PDFLineSeparatorView {
        view.setBackgroundColor(color)
        return this
    }
}
