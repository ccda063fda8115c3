/*
 * Walks the HTML tag by tag with one regex, copying text and inline tags into a pending paragraph
 * buffer and turning block-level elements into Blocks in source order. Each block element first
 * flushes the buffer, so the text before it becomes its own paragraph. Header, list and table
 * elements then jump past their closing tag, which closeOf and after locate. The href of the link
 * currently open is remembered, so an image inside it carries that link. parseToString serialises
 * the result as the block JSON array that BlockRenderer reads.
 */
package cz.jalmevel.et_kutils.html.parser

import androidx.core.text.HtmlCompat
import org.json.JSONArray

/**
 * Cuts HTML into blocks (see [Block]): h1-h6 become headers, ul/ol lists, img images (with the
 * href of an enclosing link), table tables, hr spaces; p/div/br and inline markup make paragraphs.
 */
class HTMLParser {

    fun parseToString(html: String): String = JSONArray().apply { parse(html).forEach { put(it.toJson()) } }.toString()

    fun parse(html: String): List<Block> {
        val src = html.replace(COMMENT, "")
        val blocks = ArrayList<Block>()
        val paragraph = StringBuilder()
        var href: String? = null
        // Adds the buffered HTML as a paragraph only if it has visible text once tags are
        // stripped, so bare tags or whitespace between blocks produce nothing. The buffer is
        // cleared either way.
        fun flush() {
            val text = paragraph.toString().trim()
            if (plain(text).isNotEmpty()) blocks.add(Block(BlockType.paragraph, text))
            paragraph.setLength(0)
        }

        var pos = 0
        while (true) {
            val tag = TAG.find(src, pos) ?: break
            // The text between the previous tag and this one goes into the paragraph unchanged.
            paragraph.append(src, pos, tag.range.first)
            pos = tag.range.last + 1
            val closing = tag.groupValues[1] == "/"
            val name = tag.groupValues[2].lowercase()
            val attrs = tag.groupValues[3]
            when {
                // The header's content is reduced to plain text, dropping its inline markup, and
                // its level is the digit: h3 gives 3. A closing header tag reached here, which
                // only happens when it was unmatched, is dropped.
                name.length == 2 && name[0] == 'h' && name[1] in '1'..'6' -> if (!closing) {
                    flush()
                    val end = closeOf(src, name, pos)
                    blocks.add(Block(BlockType.header, plain(src.substring(pos, end)), level = name[1] - '0'))
                    pos = after(src, end)
                }
                name == "ul" || name == "ol" -> if (!closing) {
                    flush()
                    val end = closeOf(src, name, pos)
                    // Splitting on each opening li makes the text before the first li the first
                    // piece. The visible-text filter drops it, along with any empty items. Items
                    // keep their inline HTML, so <ol><li>a</li><li>b</li></ol> gives "1. a<br>2.
                    // b".
                    val items = src.substring(pos, end).split(LI).map { it.replace(LI_END, "").trim() }.filter { plain(it).isNotEmpty() }
                    val text = items.mapIndexed { i, item -> (if (name == "ol") "${i + 1}. " else "• ") + item }
                    if (text.isNotEmpty()) blocks.add(Block(BlockType.list, text.joinToString("<br>")))
                    pos = after(src, end)
                }
                name == "table" -> if (!closing) {
                    flush()
                    // The substring starts at the opening tag and ends past the closing one, so
                    // the table's complete markup is kept.
                    val end = after(src, closeOf(src, name, pos))
                    blocks.add(Block(BlockType.table, src.substring(tag.range.first, end)))
                    pos = end
                }
                name == "img" -> {
                    flush()
                    // An img without src adds nothing, though it has already ended the paragraph.
                    // The alt text becomes the caption.
                    attr(attrs, "src")?.let { blocks.add(Block(BlockType.image, attr(attrs, "alt"), it, href)) }
                }
                name == "hr" -> {
                    flush()
                    blocks.add(Block(BlockType.space))
                }
                // Opening and closing p and div tags only end the current paragraph and are not
                // kept. Every other tag, br included, stays in the paragraph as markup.
                name == "p" || name == "div" -> flush()
                else -> {
                    // A closing a clears href, so only images between <a> and </a> get the link.
                    if (name == "a") href = if (closing) null else attr(attrs, "href")
                    paragraph.append(tag.value)
                }
            }
        }
        // The text after the last tag.
        paragraph.append(src.substring(pos))
        flush()
        return blocks
    }

    /**
     * HtmlCompat strips the tags and decodes entities, so "&nbsp;<b></b>" has no visible text
     * after trimming.
     */
    private fun plain(html: String) = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()

    private fun attr(attrs: String, name: String) =
        Regex("""\b$name\s*=\s*["']([^"']*)["']""", RegexOption.IGNORE_CASE).find(attrs)?.groupValues?.get(1)

    /** Start of the tag closing the [name] element opened before [from] (nesting counted), or the end. */
    private fun closeOf(src: String, name: String, from: Int): Int {
        // Starts at depth 1 for the element that is already open. Each nested opening of the same
        // name adds one and each closing subtracts one. In <ul><li><ul>x</ul></li></ul>, the inner
        // </ul> brings depth to 1 and the outer one to 0. An unclosed element returns src.length,
        // so the block runs to the end of the text.
        var depth = 1
        for (m in Regex("<(/?)$name\\b[^>]*>", RegexOption.IGNORE_CASE).findAll(src, from)) {
            depth += if (m.groupValues[1] == "/") -1 else 1
            if (depth == 0) return m.range.first
        }
        return src.length
    }

    /**
     * Returns the index just past the '>' of the tag that starts at tagStart. A tagStart of
     * src.length, which closeOf gives when nothing closes the element, stays at the end.
     */
    private fun after(src: String, tagStart: Int) = if (tagStart >= src.length) src.length else src.indexOf('>', tagStart) + 1

    private companion object {
        val COMMENT = Regex("<!--.*?-->", RegexOption.DOT_MATCHES_ALL)
        /**
         * Group 1 is the optional slash, group 2 the tag name and group 3 the attribute text. The
         * slash of a self-closing tag ends up in group 3.
         */
        val TAG = Regex("<(/?)([a-zA-Z][a-zA-Z0-9]*)([^>]*)>")
        val LI = Regex("<li\\b[^>]*>", RegexOption.IGNORE_CASE)
        val LI_END = Regex("</li\\s*>", RegexOption.IGNORE_CASE)
    }
}
