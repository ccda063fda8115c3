/*
 * Holds one block of structured text and converts it to and from a JSON object. HTMLParser builds
 * these and writes them with toJson, and BlockRenderer reads them back with fromJson. Only
 * non-null fields are written, and level only when it is positive, so a key that is absent stays
 * absent after a round trip.
 */
package cz.jalmevel.et_kutils.html.parser

import org.json.JSONObject

enum class BlockType { header, paragraph, list, image, table, space }

/**
 * One block of structured text. As JSON (an array of these is the "block JSON" of texts):
 * `{"type": "paragraph", "text": "<b>inline</b> HTML"}`, `{"type": "header", "text": "Title", "level": 2}`,
 * `{"type": "list", "text": "• one<br>• two"}`, `{"type": "image", "src": "https://…", "url": "link or null", "text": "caption"}`,
 * `{"type": "table", "text": "<table>…</table>"}`, `{"type": "space"}`.
 */
class Block(val type: BlockType, val text: String? = null, val src: String? = null, val url: String? = null, val level: Int = 0) {

    fun toJson(): JSONObject = JSONObject().apply {
        put("type", type.name)
        text?.let { put("text", it) }
        src?.let { put("src", it) }
        url?.let { put("url", it) }
        if (level > 0) put("level", level)
    }

    companion object {
        /**
         * A missing key comes back as null, not as optString's empty default, and a missing level
         * reads as 0. A type name that matches no BlockType makes valueOf throw
         * IllegalArgumentException.
         */
        fun fromJson(json: JSONObject) = Block(
            BlockType.valueOf(json.getString("type")),
            json.optString("text").takeIf { json.has("text") },
            json.optString("src").takeIf { json.has("src") },
            json.optString("url").takeIf { json.has("url") },
            json.optInt("level")
        )
    }
}
