// Stand-in for the waste server (c.wasteBaseUrl) and the sign-in service (RC.nia.loginBaseUrl),
// which cannot be had. Sign-in: POST nia/register {"name"} registers an identity under that name
// and issues a token. Waste: GET collection-yards/{id} answers a yard of dataDir/yards.json (its
// relative image paths made absolute, served under /files/), canAccess for the identity whose
// token came as "Authorization: Bearer ...", and that identity's prepared submission for the yard;
// POST collection-yards/{id}/submissions {"quantities", "licensePlate"} stores it and answers its
// id. An unknown yard is 404, a token it did not issue 401, with {"error": {"title", "msg"}}.
// Everything is kept in memory. It listens on 127.0.0.1 only, for tests and local runs.
package cz.melvavan.tourserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.squareup.moshi.Moshi
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

class WasteServer(val dataDir: File = File("stubs/waste")) {

    private class Identity(val id: String, val name: String)
    private class Failure(val status: Int, val title: String, val msg: String) : Exception(msg)

    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private var server: HttpServer? = null
    private var base = ""

    private val identities = HashMap<String, Identity>()
    private val idsByName = HashMap<String, String>()
    private val submissions = HashMap<Pair<String, String>, Map<String, Any?>>()

    /** Binds 127.0.0.1 on a free port; returns the base URL ending in "/". */
    fun start(): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        s.start()
        server = s
        base = "http://127.0.0.1:${s.address.port}/"
        return base
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trim('/')
        if (path.startsWith("files/")) return serveFile(ex, dataDir, path.removePrefix("files/"))
        try {
            val answer = synchronized(this) { api(path.split('/'), ex) }
            send(ex, 200, json.toJson(answer))
        } catch (f: Failure) {
            send(ex, f.status, json.toJson(mapOf("error" to mapOf("title" to f.title, "msg" to f.msg))))
        }
    }

    private fun api(path: List<String>, ex: HttpExchange): Any = when {
        path == listOf("nia", "register") && ex.requestMethod == "POST" -> {
            val name = (body(ex)["name"] as? String)?.trim()
            if (name.isNullOrEmpty()) throw Failure(400, "Chybné přihlášení", "Chybí jméno.")
            val identity = Identity(idsByName.getOrPut(name) { "nia-${idsByName.size + 1}" }, name)
            val token = UUID.randomUUID().toString()
            identities[token] = identity
            mapOf("id" to identity.id, "name" to identity.name, "token" to token)
        }
        path.size == 2 && path[0] == "collection-yards" && ex.requestMethod == "GET" -> {
            val identity = identity(ex)
            val yard = yard(path[1])
            mapOf("body" to mapOf(
                "collectionYard" to yard,
                "canAccess" to (identity != null),
                "wasteSubmission" to identity?.let { submissions[it.id to path[1]] }
            ))
        }
        path.size == 3 && path[0] == "collection-yards" && path[2] == "submissions" && ex.requestMethod == "POST" -> {
            val identity = identity(ex) ?: throw Failure(401, "Nepřihlášen", "Přihlaste se prosím.")
            val types = (yard(path[1])["wasteTypes"] as? List<*>).orEmpty().map { (it as Map<*, *>)["id"] }
            val b = body(ex)
            val quantities = (b["quantities"] as? Map<*, *>).orEmpty()
            val plate = (b["licensePlate"] as? String)?.trim()
            if (quantities.isEmpty() || quantities.any { (k, v) -> k !in types || (v as? Number)?.toDouble()?.let { it > 0 } != true }) {
                throw Failure(400, "Chybné množství", "Zadejte množství u známých druhů odpadu.")
            }
            if (plate.isNullOrEmpty()) throw Failure(400, "Chybí vozidlo", "Zadejte registrační značku.")
            val id = UUID.randomUUID().toString()
            submissions[identity.id to path[1]] =
                mapOf("id" to id, "quantities" to quantities, "licensePlate" to plate, "canEdit" to true)
            mapOf("body" to mapOf("id" to id))
        }
        else -> throw Failure(404, "Nenalezeno", "Neznámý požadavek.")
    }

    /** The identity whose token came with the request; none without a token, 401 for a token not issued here. */
    private fun identity(ex: HttpExchange): Identity? {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim() ?: return null
        return identities[token] ?: throw Failure(401, "Přihlášení vypršelo", "Přihlaste se prosím znovu.")
    }

    /** The yard read from dataDir/yards.json on each use, with absolute image URLs. */
    private fun yard(id: String): Map<String, Any?> {
        val yards = json.fromJson(File(dataDir, "yards.json").readText()) as List<*>
        val yard = yards.map { it as Map<*, *> }.firstOrNull { it["id"] == id }
            ?: throw Failure(404, "Sběrný dvůr nenalezen", "Sběrný dvůr „$id“ neexistuje.")
        fun image(i: Any?) = (i as? Map<*, *>)?.let { mapOf("url" to absolute(it["url"] as? String)) }
        return yard.entries.associate { it.key.toString() to it.value } +
            mapOf("thumbnail" to image(yard["thumbnail"]), "images" to (yard["images"] as? List<*>)?.map(::image))
    }

    private fun absolute(url: String?) = if (url == null || url.contains("://")) url else base + "files/" + url

    private fun body(ex: HttpExchange): Map<*, *> = try {
        json.fromJson(ex.requestBody.readBytes().decodeToString()) as Map<*, *>
    } catch (e: Exception) {
        throw Failure(400, "Chybný požadavek", "Požadavek nelze přečíst.")
    }
}
