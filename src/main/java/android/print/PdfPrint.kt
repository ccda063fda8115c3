/*
 * Drives a PrintDocumentAdapter through its two steps in order, layout then write, and turns its
 * content into a PDF file with no print dialog. Layout runs first with the fixed attributes. Only
 * when layout finishes is the target file created and opened, and the write callbacks then report
 * the outcome. Each ending path makes one call on CallbackPrint: success with the file's absolute
 * path, or onFailure with a message.
 */
package android.print

import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * Writes what a PrintDocumentAdapter prints (e.g. a WebView's) into a PDF file, with no print
 * dialog. It lives in android.print because the layout and write callbacks have package-private
 * constructors.
 */
class PdfPrint(private val attributes: PrintAttributes) {

    /**
     * Receives the outcome of print: the written file's path, or a message text.
     */
    interface CallbackPrint {
        fun success(path: String)
        fun onFailure(errorMsg: String)
    }

    /** Lays the document out with the attributes and writes all its pages to directory/fileName. */
    fun print(adapter: PrintDocumentAdapter, directory: File, fileName: String?, callback: CallbackPrint) {
        // No previous attributes, cancellation signal or extras are passed to the layout.
        adapter.onLayout(null, attributes, null, object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo?, changed: Boolean) {
                // Missing folders are created first. A null fileName falls back to document.pdf.
                directory.mkdirs()
                val file = File(directory, fileName ?: "document.pdf")
                // Truncating means a file left from an earlier run is overwritten rather than
                // appended to.
                val output = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE or ParcelFileDescriptor.MODE_READ_WRITE)
                // All pages are requested. The descriptor stays open until one of the three write
                // callbacks closes it.
                adapter.onWrite(arrayOf(PageRange.ALL_PAGES), output, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                    override fun onWriteFinished(pages: Array<out PageRange>?) {
                        output.close()
                        // A finished write that reports no page ranges counts as a failure, so
                        // success always means at least one range was written.
                        if (pages.isNullOrEmpty()) callback.onFailure("Nebyly vytištěny žádné stránky.") else callback.success(file.absolutePath)
                    }

                    override fun onWriteFailed(error: CharSequence?) {
                        output.close()
                        callback.onFailure(error?.toString() ?: "Zápis PDF se nezdařil.")
                    }

                    override fun onWriteCancelled() {
                        output.close()
                        callback.onFailure("Zápis PDF byl zrušen.")
                    }
                })
            }

            // A failed layout never opened the file, so there is nothing to close here.
            override fun onLayoutFailed(error: CharSequence?) {
                callback.onFailure(error?.toString() ?: "Rozvržení PDF se nezdařilo.")
            }
        }, null)
    }
}
