/*
 * Maps a path named by a tour to a fixed local file, so the same path always resolves to the same
 * cached copy.
 */
package cz.jalmevel.et_importer.util

import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.md5
import java.io.File

/**
 * Where the importer keeps the files a tour names: files/Caches/<md5 of the path><extension>,
 * the extension kept only when it is at most three characters (PdfActivity2 builds the same
 * names).
 */
object PreparatorUtils {

    /**
     * The local copy of the file the tour names by path, whether it exists or not.
     */
    fun getLocalFileFromPath(path: String): File =
        File(File(appContext.filesDir, "Caches"), localFileName(path))

    /**
     * The absolute path of the local copy; null when the path is empty or the file is missing.
     */
    fun getLocalFilePath(path: String?): String? {
        // Blank paths count as empty.
        if (path.isNullOrBlank()) return null
        val file = getLocalFileFromPath(path)
        return if (file.exists()) file.absolutePath else null
    }

    private fun localFileName(path: String): String {
        var ext = "." + path.split(".").last()
        // The dot counts toward the length, so ".pdf" (4) is kept and ".jpeg" (5) is dropped,
        // leaving "a.jpeg" named by its md5 alone.
        if (ext.length >= 5) ext = ""
        return path.md5() + ext
    }
}
