// Stand-in for pdfcreator's PDFBody and PDFHeaderView (com.tejpratapsingh:pdfcreator): no registry serves
// the library.
package com.tejpratapsingh.pdfcreator.views

import android.content.Context
import com.tejpratapsingh.pdfcreator.views.basic.PDFVerticalView
import com.tejpratapsingh.pdfcreator.views.basic.PDFView

/** The PDF's content: views that PDFCreatorActivity breaks into pages between them, in order. */
class PDFBody {

    val childViews = ArrayList<PDFView<*>>()

    fun addView(view: PDFView<*>): PDFBody {
        childViews += view
        return this
    }
}

/** What PDFCreatorActivity puts at the top of each page. */
class PDFHeaderView(context: Context) : PDFVerticalView(context)
