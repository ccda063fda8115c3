/*
 * Single callback through which an import reports each step it finishes.
 */
package cz.jalmevel.et_importer

/**
 * Told on the main thread how far an import got: done of total steps (the tour file, then each
 * file it names).
 */
interface ImporterProgressListener {
    fun onProgress(done: Int, total: Int)
}
