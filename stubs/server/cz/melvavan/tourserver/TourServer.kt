// Stand-in for the travel agency's tour server (Config.melvavanApi), which cannot be had: it checks
// and unchecks tour codes against stubs/tour/tours.json, keeps place ratings, stores tour feedback
// and competition photos in memory, answers failures as BaseResponse (error, errorMsg), and serves
// the tour's static files under /data/; as the notification server (Config.notificationUrl =
// BASE/notification/) it registers devices' messaging tokens. It listens on 127.0.0.1 only, for tests and local runs.
package cz.melvavan.tourserver

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.util.Base64

class TourServer(
    val dataDir: File = File("stubs/tour"),
    val apiKey: String = "YOUR_API_KEY"
) {
    class Feedback(val code: String, val rating: Map<String, Any?>)
    class Photo(val code: String, val email: String?, val bytes: ByteArray)

    private class Failure(val status: Int, val msg: String) : Exception(msg)

    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private var server: HttpServer? = null

    private val ratings = HashMap<Double, MutableList<Int>>()
    private val checked = LinkedHashSet<String>()
    private val feedbackList = ArrayList<Feedback>()
    private val photoList = ArrayList<Photo>()
    private val deviceMap = LinkedHashMap<String, String>()

    /** Codes checked and not unchecked since. */
    val checkedCodes: Set<String> get() = synchronized(this) { checked.toSet() }
    val feedback: List<Feedback> get() = synchronized(this) { feedbackList.toList() }
    val photos: List<Photo> get() = synchronized(this) { photoList.toList() }
    /** The notification server's devices: id to messaging token. */
    val devices: Map<String, String> get() = synchronized(this) { deviceMap.toMap() }
    /** Tokens registered (each update the server took). */
    @Volatile var tokenUpdates = 0
        private set

    /** Binds 127.0.0.1 on the port (a free one by default); returns the base URL ending in "/". */
    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}/"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The known tours, read from dataDir/tours.json on each use, so edits apply at once. */
    private fun tours(): List<Map<*, *>> =
        (json.fromJson(File(dataDir, "tours.json").readText()) as List<*>).map { it as Map<*, *> }

    private fun tour(code: String?): Map<*, *> =
        tours().firstOrNull { it["code"] == code } ?: throw Failure(404, "Zájezd s tímto kódem neexistuje.")

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (path.startsWith("/data/")) return serveFile(ex, dataDir, path.removePrefix("/data/"))
        val query = (ex.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split("=", limit = 2) + "")
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        try {
            if (query["apiKey"] != apiKey && !path.startsWith("/notification/")) throw Failure(401, "Neplatný klíč API.")
            val answer = synchronized(this) { api(path.trim('/'), query, ex) }
            send(ex, 200, json.toJson(answer))
        } catch (f: Failure) {
            send(ex, f.status, json.toJson(mapOf("error" to true, "errorMsg" to f.msg)))
        }
    }

    private fun api(path: String, query: Map<String, String>, ex: HttpExchange): Any = when (path) {
        "tour/check" -> {
            val t = tour(query["code"])
            checked.add(t["code"] as String)
            mapOf("guideId" to int(t["guideId"]), "tourId" to int(t["tourId"]), "email" to t["email"])
        }
        "tour/uncheck" -> {
            checked.remove(tour(body(ex)["code"] as? String)["code"])
            OK
        }
        "poi/load" -> {
            val id = query["poi_id"]?.toDoubleOrNull() ?: throw Failure(400, "Chybí číslo místa.")
            val list = ratings[id].orEmpty()
            mapOf("hodnoceni" to average(list), "hodnoceni_2" to list.size, "id" to id)
        }
        "poi/rate" -> {
            val b = body(ex)
            val id = b["poi_id"] as? Double ?: throw Failure(400, "Chybí číslo místa.")
            val value = int((b["rating"] as? Map<*, *>)?.get("value")) ?: throw Failure(400, "Chybí hodnocení.")
            val list = ratings.getOrPut(id) { ArrayList() }
            list.add(value)
            mapOf("error" to false, "rating" to mapOf("value" to average(list), "voted" to list.size))
        }
        "tour/rate" -> {
            val b = body(ex)
            val code = tour(b["code"] as? String)["code"] as String
            val rating = (b["rating"] as? Map<*, *>) ?: throw Failure(400, "Chybí hodnocení.")
            feedbackList.add(Feedback(code, rating.entries.associate { it.key.toString() to it.value }))
            OK
        }
        "competition/photo" -> {
            val b = body(ex)
            val code = tour(b["code"] as? String)["code"] as String
            val bytes = (b["photo"] as? String)?.let {
                try { Base64.getMimeDecoder().decode(it) } catch (e: IllegalArgumentException) { null }
            }
            if (bytes == null || bytes.isEmpty()) throw Failure(400, "Chybí fotografie.")
            photoList.add(Photo(code, b["email"] as? String, bytes))
            OK
        }
        "notification/token" -> {
            // the notification server: a device keeps its id when its token changes (instance_id_old)
            val b = body(ex)
            val token = (b["instance_id"] as? String)?.takeIf { it.isNotBlank() } ?: throw Failure(400, "Chybí token zařízení.")
            val old = b["instance_id_old"] as? String
            val id = deviceMap.entries.firstOrNull { it.value == old || it.value == token }?.key ?: "device-${deviceMap.size + 1}"
            deviceMap[id] = token
            tokenUpdates++
            mapOf("notifResponseBody" to mapOf("deviceInfo" to mapOf("id" to id)))
        }
        else -> throw Failure(404, "Neznámý požadavek.")
    }

    private fun body(ex: HttpExchange): Map<*, *> = try {
        json.fromJson(ex.requestBody.readBytes().decodeToString()) as Map<*, *>
    } catch (e: Exception) {
        throw Failure(400, "Chybný požadavek.")
    }

    private fun int(v: Any?): Int? = (v as? Number)?.toInt()

    private fun average(list: List<Int>): Double = if (list.isEmpty()) 0.0 else list.average()

    private companion object {
        val OK = mapOf("error" to false)
    }
}

/** Answers the file at rel (URL-encoded) under root; 404 when there is none there. */
internal fun serveFile(ex: HttpExchange, root: File, rel: String) {
    val dir = root.canonicalFile
    val file = File(dir, URLDecoder.decode(rel, "UTF-8")).canonicalFile
    if (!file.isFile || !file.path.startsWith(dir.path + File.separator)) return send(ex, 404, "")
    ex.responseHeaders.add("Content-Type", Files.probeContentType(file.toPath()) ?: "application/octet-stream")
    ex.sendResponseHeaders(200, file.length())
    file.inputStream().use { it.copyTo(ex.responseBody) }
}

/** Answers the status with the JSON text (none when empty). */
internal fun send(ex: HttpExchange, status: Int, text: String) {
    val bytes = text.toByteArray()
    if (text.isNotEmpty()) ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
    ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
}

/** Runs the stand-in alone: `java -cp ... cz.melvavan.tourserver.TourServerKt [dataDir]`. */
fun main(args: Array<String>) {
    val server = TourServer(File(args.firstOrNull() ?: "stubs/tour"))
    println(server.start())
}
