// Stand-in for pl.gumyns:retrofit-progress (ProgressInterceptor): no registry serves the library.
package pl.gumyns.retrofit_progress

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer

/** Reports, as a response body is read, the bytes read so far to [pool]'s listeners. */
class ProgressInterceptor(private val pool: ProgressListenerPool) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        val body = response.body ?: return response
        return response.newBuilder().body(ProgressBody(body, chain.request().url.toString(), pool)).build()
    }

    private class ProgressBody(private val body: ResponseBody, private val url: String, private val pool: ProgressListenerPool) : ResponseBody() {
        private val source: BufferedSource by lazy {
            object : ForwardingSource(body.source()) {
                var read = 0L
                override fun read(sink: Buffer, byteCount: Long): Long {
                    val n = super.read(sink, byteCount)
                    if (n > 0) read += n
                    pool.publish(url, read, body.contentLength())
                    return n
                }
            }.buffer()
        }

        override fun contentType(): MediaType? = body.contentType()
        override fun contentLength(): Long = body.contentLength()
        override fun source(): BufferedSource = source
    }
}
