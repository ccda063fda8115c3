/*
 * Renders a trip-memories page as HTML and exports it as a shareable PDF. onCreate configures the
 * WebView, setHtml builds the whole page and loads it, and the progress overlay stays up until
 * onPageFinished hides it. The page is assembled from database sections, items returned by a
 * url-pattern query, and the diary list in MelvavanPrefs. Tapping share turns the loaded page into
 * a print adapter, and savePdf writes it through PdfPrint into a directory. On success the file is
 * offered through a FileProvider share chooser, and showProgressBar and hideProgressBar bracket
 * both the page load and the PDF write.
 */
package cz.melvavan

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.print.PdfPrint
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.FileProvider

import cz.jalmevel.cityguide.App
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.md5
import cz.jalmevel.et_kutils.visible
import cz.melvavan.model.Diary

import java.io.File
import java.net.URLConnection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class PdfActivity2 : AppCompatActivity() {

    /**
     * Optional listener told the PDF outcome before the overlay hides; while it is null the
     * notification is skipped.
     */
    private var mCallbacks: PdfCallbackListener? = null
    private var MimeType: String = "text/html"
    private var ENCODING: String = "utf-8"
    private var mBaseURL: String? = ""
    /**
     * Used both as the print job name and as the output file name, and an existing file with this
     * name is deleted before each export.
     */
    private var mPdfName: String? = "Denicek.pdf"
    private var mContent: String? = ""
    /**
     * Output directory; an empty value makes savePdf use the app cache directory, and the !! there
     * needs it to stay non-null.
     */
    private var mPdfFilePath: String? = ""
    private var mMediaSize: PrintAttributes.MediaSize = PrintAttributes.MediaSize.ISO_A4
    private var doPrint:Boolean = false

    /**
     * Shows the overlay and disables the share button so a second tap cannot start another export;
     * the button colour is fetched with an extra .25f argument that hideProgressBar omits.
     */
    fun showProgressBar (){
        val progressBar = findViewById<FrameLayout>(R.id.progressFrameLayout)
        progressBar.visible(true)
        findViewById<AppCompatButton>(R.id.shareButton).isEnabled = false
        findViewById<AppCompatButton>(R.id.shareButton).setBackgroundColor(getETColor(appContext, R.color.wrongColor, .25f))
    }

    /**
     * Reverses showProgressBar; called from onPageFinished and from both PdfPrint callbacks.
     */
    fun hideProgressBar (){
        val progressBar = findViewById<FrameLayout>(R.id.progressFrameLayout)
        progressBar.visible(false)
        findViewById<AppCompatButton>(R.id.shareButton).isEnabled = true
        findViewById<AppCompatButton>(R.id.shareButton).setBackgroundColor(getETColor(appContext, R.color.wrongColor))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setContentView(R.layout.pdf_activity)

        // The page built by setHtml contains no scripts; file access is enabled so its relative
        // img sources can be read from the local directory given as the base URL.
        findViewById<WebView>(R.id.webView)?.settings?.javaScriptEnabled = false
        findViewById<WebView>(R.id.webView)?.clearCache(true)
        findViewById<WebView>(R.id.webView)?.settings?.allowFileAccess = true


        // The overlay hides once the WebView has finished the page, and only then does the share
        // button become usable.
        findViewById<WebView>(R.id.webView)?.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                hideProgressBar()
            }
        }
        findViewById<WebView>(R.id.webView)?.setInitialScale(100)
        // setHtml runs before showProgressBar, but loading is asynchronous, so onPageFinished
        // still arrives after the overlay is shown.
        setHtml()
        showProgressBar()
        findViewById<AppCompatButton>(R.id.shareButton)?.setOnClickListener {
            showProgressBar()
            // The adapter prints whatever the WebView currently holds, so the PDF matches the page
            // loaded by setHtml.
            val printAdapter = findViewById<WebView>(R.id.webView).createPrintDocumentAdapter(mPdfName)
            this.savePdf(printAdapter)

        }
    }

    /**
     * Builds the page in a fixed order: heading, root section title, diary entries, page break,
     * program section, page break, visited places, closing tags. Database and preference text is
     * inserted verbatim, so any markup it holds is rendered.
     */
    fun setHtml() {

        val head = getHead()
        val textContent: StringBuilder = StringBuilder(head)
        textContent.append("<center><p style=\"font-size: 30px\">Vzpomínky na můj zájezd</p></center>")

        var pois: List<ItemFull>? = null
        var diaries: MutableList<Diary>? = null
        var rootSection: SectionFull? = null
        var allSections: List<SectionFull>? = null

        val rootGuid = MelvavanPrefs.rootGuid
        // Each runBlocking waits for its IO work, so all lists are filled before the HTML is
        // assembled.
        runBlocking(Dispatchers.IO) {
            pois = App.database.itemDao().loadByUrlsNoLiveData("melvavan://%")
        }
        runBlocking(Dispatchers.IO) {
            allSections = App.database.sectionDao().getFullAllList()
            rootSection = App.database.sectionDao().loadFullByGuidNoLiveData(rootGuid)
        }
        rootSection?.let{
            textContent.append(getTextHtml(it.title ?: "", TextHtml.H1)).append("</br>")
        }

        // A null diary list skips the diary block entirely.
        MelvavanPrefs.diaries?.let { diaries = it }
        diaries?.let {
            for (d in it) {
                // Each entry sits in a nobreak div so printing keeps its image and text on one
                // page, and the clear:left div ends the image float before the next entry.
                textContent.append("<div class=\"nobreak\">")
                // getImageHtml keeps only the file name of the path, so the image resolves against
                // the base URL directory.
                d.imagePath?.let { path -> textContent.append(getImageHtml(path)) }
                d.title?.let { label ->
                    textContent.append("<i>").append(getTextHtml(label, TextHtml.H3)).append("</i>")
                }
                d.note?.let { label -> textContent.append(getTextHtml(label, TextHtml.P)) }
                textContent.append("<div style=\"clear: left\"></div>")
                textContent.append("</div>")
            }
        }

        textContent.append(getPageBreak())
        // The program section is found by exact title match; if no section has that title, only
        // the page break remains.
        val programSection = allSections?.firstOrNull { it.title=="PROGRAM ZÁJEZDU"}
        programSection?.let { section ->
            section.title?.let { label -> textContent.append("<center>").append(getTextHtml(label, TextHtml.H2)).append("</center></br>") }
            // Items print by ascending sortIndex; after each item's text come its expandable HTML
            // attributes, then its PDF attachments as links showing their url.
            section.items?.sortedBy { it.sortIndex }?.forEach { item ->
                item.title?.let { label -> textContent.append("<i>").append(getTextHtml(label, TextHtml.H3)).append("</i>") }
                item.textHtml?.let { label -> textContent.append(getTextHtml(label, TextHtml.P)) }
                item.attributes?.filter { it.type == AttributeType.EXPANDABLE_HTML.value }?.forEach { attribute ->
                    attribute.textHtml?.let { label -> textContent.append(getTextHtml(label, TextHtml.P)) }
                }
                item.attributes?.filter { it.type == AttributeType.ATTACHMENT_PDF.value }?.forEach { attribute ->
                    attribute.url?.let { url -> textContent.append(getLinkHtml(url)) }
                }

            }
        }

        textContent.append(getPageBreak())

        // The heading appears only when at least one item was found; an empty list gives neither
        // heading nor entries.
        if (pois != null && pois!!.isNotEmpty()) {
            textContent.append("<center>").append(getTextHtml("NAVŠTÍVENÁ MÍSTA", TextHtml.H2)).append("</center>")
        }

        if (pois!= null) {

            for (poi in pois!!) {

                textContent.append("<div class=\"nobreak\">")
                // Only the first slider image of each item is used, and its path value is mapped
                // to a cached file name.
                val image = poi.attributes?.firstOrNull { it.type == AttributeType.SLIDER_IMAGE.value }
                image?.let { imageAttribute ->
                    textContent.append(getImageFromCachesHtmlLeft(imageAttribute.path?.value))
                }


                poi.title?.let { label -> textContent.append("<i>").append(getTextHtml(label, TextHtml.H3)).append("</i>") }
                poi.subtitle?.let { label -> textContent.append(getTextHtml(label, TextHtml.P)) }


                textContent.append("<div style=\"clear: left\"></div>")
                textContent.append("</div>")


            }
        }
        textContent.append(getEnd())

        // Relative sources such as Caches/<name> and bare diary file names resolve against this
        // base directory; the final null sets no history URL.
        findViewById<WebView>(R.id.webView).loadDataWithBaseURL(
            "file:///data/data/cz.melvavan/files/",
            textContent.toString(),
            MimeType,
            ENCODING,
            null
        )
    }

    /**
     * Opens the document and defines the CSS used below: 15mm page margins, nobreak and page-break
     * classes that apply only in print, and images capped at 50% of their container in width and
     * height.
     */
    fun getHead(): String {
        var head: StringBuilder = StringBuilder("<!DOCTYPE html>\n<html>\n")
        head.append("<head>\n")
        head.append("<style>\n")
        head.append("@page  \n")
        head.append("{ \n")
        head.append("    size: auto;   /* auto is the initial value */ \n")
        head.append("    margin: 15mm 15mm 15mm 15mm;\n")
        head.append("}\n")
        head.append(" @media print {\n")
        head.append("  .nobreak {page-break-inside: avoid;}")
        head.append("  .page-break  { \n")
        head.append("                page-break-before: always;\n")
        head.append("               }\n")
        head.append("              }\n")
        head.append("  .space  { \n")
        head.append("                padding-top: 5px;\n")
        head.append("               }\n")
        head.append("   img        {\n")
        head.append("                 padding-right: 20px;\n")
        head.append("                 padding-bottom: 20px;\n")
        head.append("                 max-height: 50% !important;\n")
        head.append("                 max-width: 50% !important;\n")
        head.append("               }\n")
        head.append("</style>\n")
        head.append("</head>\n")
        head.append("<body>")
        return head.toString()
    }

    fun getEnd(): String {
        return "</body></html>"
    }

    /**
     * When printing, a break is forced before this div, so the following block starts a new page.
     */
    fun getPageBreak(): String {
        return "<div class=\"page-break\">&nbsp;</div>"
    }

    /**
     * Without a title, the url itself becomes the link text.
     */
    fun getLinkHtml(url: String, title: String? = null): String {
        return "<p><a href=\"" + url + "\">" + (title?:url) + "</a></p>"
    }

    // Cached file name: md5 of the url plus its extension, if the extension is short
    fun getLocalFilename(url:String) : String {
        // For a/b/photo.jpg the last part is jpg, and .jpg (4 chars) is kept, while .jpeg (5
        // chars) is dropped, leaving the md5 alone. A url with no dot yields the whole url as the
        // extension, which is dropped unless the url has three characters or fewer.
        var ext = url.split(".").lastOrNull()?:"unknown"
        ext = "." + ext
        if (ext.length >= 5) {
            ext = ""
        }
        return url.md5() + ext
    }

    fun getImageFromCachesHtmlLeft(path: String?) : String {

        // Points into the Caches subfolder of the base URL directory, under the name
        // getLocalFilename derives.
        return "<img  style=\"float: left\" src=\"Caches/" + getLocalFilename(path?:"") + "\">"
    }

    fun getImageFromCachesHtml(path:String?) : String {

        return "<div class=\"img_div\"><img src=\"Caches/" + getLocalFilename(path?:"") + "\"></div>"
    }

    fun getImageHtml(path: String?, prefix: String = ""): String {
        // Drops the directories from path, so the image loads from the base URL directory unless
        // prefix adds a subfolder.
        return "<img style=\"float: left\" src=\"" + prefix + File(path).getName() + "\">"
    }

    fun getTextHtml(text: String, textHtml: TextHtml): String {
        // The string form of textHtml serves as both the opening and the closing tag name.
        return "<" + textHtml + ">" + text + "</" + textHtml + ">"
    }

    private fun savePdf(printAdapter: PrintDocumentAdapter) {
        // An empty mPdfFilePath selects the app cache directory, which is created if missing.
        val path = if (mPdfFilePath!!.length == 0) this@PdfActivity2.getCacheDir().getAbsolutePath() else mPdfFilePath
        val directory = File(path)
        if (!directory.exists()) {
            directory.mkdirs()
        }
        val pdfFile = File(directory.getAbsolutePath() + "/" + mPdfName)
        println("xxxx pdfFile 1 ${pdfFile.exists()}")
        // Any earlier export with the same name is deleted, so PdfPrint writes a fresh file.
        if (pdfFile.exists()) {
            pdfFile.delete()
        }
        println("xxxx pdfFile 2 ${pdfFile.exists()}")
        // Sets the media size (A4 by default), 600x600 dpi and no printer margins; page margins
        // come from the @page rule in getHead.
        val printAttributes = PrintAttributes.Builder()
            .setMediaSize(mMediaSize)
            .setResolution(PrintAttributes.Resolution("pdf", "pdf", 600, 600))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .build()
        val pdfPrint = PdfPrint(printAttributes)
        pdfPrint.print(printAdapter, directory, mPdfName,object : PdfPrint.CallbackPrint {
            // Receives the path PdfPrint reports, tells the listener, hides the overlay and opens
            // a share chooser for the file.
            override fun success(path: String) {
                if (mCallbacks != null) {
                    mCallbacks!!.onSuccess(path)
                }
                hideProgressBar()
                val sharingIntent = Intent(Intent.ACTION_SEND)
                val uriForFile: Uri
                val file = File(path)
                // The authority is the package name plus .fileprovider and must match a
                // FileProvider declared for the app, and the file must lie in a directory it
                // exposes; otherwise getUriForFile throws.
                uriForFile = FileProvider.getUriForFile(this@PdfActivity2.applicationContext
                        ,this@PdfActivity2.applicationContext.packageName.toString() + ".fileprovider",
                    file)
                sharingIntent.setDataAndType(
                    uriForFile,
                    URLConnection.guessContentTypeFromName(file.name)
                )
                // Grants the receiving app temporary read access to the content URI, without which
                // it could not open the file.
                sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                sharingIntent.putExtra(Intent.EXTRA_STREAM, uriForFile)
                startActivity(Intent.createChooser(sharingIntent, "Share File"))
            }

            // On failure nothing is shared; the listener gets the message and the share button is
            // enabled again.
            override fun onFailure(errorMsg: String) {
                if (mCallbacks != null) {
                    mCallbacks!!.onFailure(errorMsg)
                }
                hideProgressBar()
            }
        })
    }

    /**
     * Receives the export result: the written file path or PdfPrint's error message.
     */
    interface PdfCallbackListener {
        fun onFailure(errorMsg: String)
        fun onSuccess(filePath: String)
    }
}
