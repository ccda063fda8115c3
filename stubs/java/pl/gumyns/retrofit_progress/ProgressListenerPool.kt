// Stand-in for pl.gumyns:retrofit-progress (ProgressListenerPool): no registry serves the library.
package pl.gumyns.retrofit_progress

import java.util.concurrent.CopyOnWriteArrayList

/** The listeners told how far the bodies read through a [ProgressInterceptor] have come. */
class ProgressListenerPool {

    fun interface ProgressListener {
        /** [contentLength] is -1 when the server did not say. */
        fun onProgress(url: String, bytesRead: Long, contentLength: Long)
    }

    val listeners = CopyOnWriteArrayList<ProgressListener>()

    internal fun publish(url: String, bytesRead: Long, contentLength: Long) {
        listeners.forEach { it.onProgress(url, bytesRead, contentLength) }
    }
}
