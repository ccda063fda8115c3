// Stand-in for pdfcreator's PDFUtil (com.tejpratapsingh:pdfcreator): no registry serves the library.
package com.tejpratapsingh.pdfcreator.utils

import java.io.File

class PDFUtil {

    /** Told by PDFCreatorActivity.createPDF whether the PDF file was written. */
    interface PDFUtilListener {
        fun pdfGenerationSuccess(savedPDFFile: File?)
        fun pdfGenerationFailure(exception: Exception?)
    }
}
