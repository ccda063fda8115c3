/*
 * Imports a tour from a URL on a worker thread. It downloads the XML, has TourParser turn it into
 * rows, and then downloads each file the tour names into local storage. Only after all of that
 * does ImportDao swap the database content in one transaction. Every expected failure becomes an
 * ImportException whose code and message reach the caller on the main thread. A failed import
 * leaves the database as it was, but files already downloaded stay on disk.
 */
package cz.jalmevel.cityguide.preparator

import android.content.Context
import android.os.Handler
import cz.jalmevel.cityguide.DB
import cz.jalmevel.et_importer.ImporterProgressListener
import cz.jalmevel.et_importer.util.PreparatorUtils
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

/** The import ended well; handleErrorMessage gets it too. */
const val IMPORT_OK = 0
/** The tour file could not be downloaded. */
const val IMPORT_ERROR_DOWNLOAD = 1
/** The tour file is not a tour (see README.md, Tour data). */
const val IMPORT_ERROR_FORMAT = 2
/** A file the tour names could not be downloaded. */
const val IMPORT_ERROR_FILE = 3

class CityguidePreparatorRepository {

    /**
     * One client per repository, shared by the tour download and every file download.
     */
    private val client = OkHttpClient()

    /**
     * Downloads the tour file at url, parses it, downloads the files it names into the app's
     * storage and replaces the database's content with the tour. Runs on its own thread; on the
     * main thread it reports progress, then calls handleErrorMessage once (IMPORT_OK and null on
     * success, else a code and a message; the database then keeps its old content), and on
     * success results.
     */
    fun importCustomUrl(
        url: String,
        activity: Context,
        handleErrorMessage: (code: Int, msg: String?) -> Unit,
        results: () -> Unit,
        progressListener: ImporterProgressListener?
    ) {
        val main = Handler(activity.mainLooper)
        thread(name = "tour-import") {
            // Only ImportException is turned into a result here; any other exception ends the
            // thread without calling handleErrorMessage.
            val failure = try {
                import(url) { done, total -> main.post { progressListener?.onProgress(done, total) } }
                null
            } catch (e: ImportException) {
                e
            }
            // Posted after every progress post on the same looper, so the last progress update
            // runs before handleErrorMessage.
            main.post {
                if (failure == null) {
                    handleErrorMessage(IMPORT_OK, null)
                    results()
                } else {
                    handleErrorMessage(failure.code, failure.message)
                }
            }
        }
    }

    private fun import(url: String, progress: (done: Int, total: Int) -> Unit) {
        val tourUrl = url.toHttpUrlOrNull()
            ?: throw ImportException(IMPORT_ERROR_DOWNLOAD, "Neplatná adresa zájezdu: $url")
        val bytes = get(tourUrl, IMPORT_ERROR_DOWNLOAD, "Zájezd se nepodařilo stáhnout")
        val tour = try {
            TourParser().parse(bytes)
        } catch (e: Exception) {
            throw ImportException(IMPORT_ERROR_FORMAT, "Data zájezdu jsou poškozená (${e.message}).")
        }
        val paths = tour.filePaths()
        // One step for the tour file plus one per named file: with 3 files, total is 4 and
        // progress reports 1, 2, 3, 4.
        val total = 1 + paths.size
        progress(1, total)
        // Each path resolves against the tour's URL: with the tour at /t/a.xml, img/x.jpg is
        // fetched from /t/img/x.jpg and saved where PreparatorUtils maps that path.
        paths.forEachIndexed { i, path ->
            val fileUrl = tourUrl.resolve(path)
                ?: throw ImportException(IMPORT_ERROR_FORMAT, "Neplatná cesta k souboru: $path")
            val data = get(fileUrl, IMPORT_ERROR_FILE, "Soubor $path se nepodařilo stáhnout")
            val target = PreparatorUtils.getLocalFileFromPath(path)
            target.parentFile?.mkdirs()
            // Written under a .part name first and then renamed, so an interrupted write leaves no
            // partial file under the target name.
            val part = File(target.path + ".part")
            part.writeBytes(data)
            part.renameTo(target)
            progress(i + 2, total)
        }
        // Reached only after every file has downloaded; any earlier throw leaves the database
        // content untouched.
        DB.importDao().replaceAll(tour)
    }

    private fun get(url: HttpUrl, code: Int, what: String): ByteArray {
        try {
            // use closes the response on every path, including the throw for a non-success status.
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw ImportException(code, "$what (HTTP ${response.code}).")
                return response.body!!.bytes()
            }
        } catch (e: IOException) {
            // Connection failures carry the caller's code with a fixed message; HTTP failures keep
            // their status in the message instead.
            throw ImportException(code, "$what: chyba připojení.")
        }
    }
}

/**
 * Carries one of the IMPORT_ codes with a message meant for the user.
 */
class ImportException(val code: Int, message: String) : Exception(message)
