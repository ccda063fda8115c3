/*
 * Turns tour XML bytes into the rows that ImportedTour hands to the database. TourParser walks the
 * DOM depth first and appends to its lists as it goes. It numbers positions and generated guids
 * from its own counters, so one instance serves one parse call. A malformed or missing value ends
 * the parse with an exception, which the importer reports as a format error.
 */
package cz.jalmevel.cityguide.preparator

import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.constant.ItemType
import cz.jalmevel.cityguide.constant.SectionType
import cz.jalmevel.cityguide.model.ControlBrief
import cz.jalmevel.cityguide.model.ItemBrief
import cz.jalmevel.cityguide.model.Option
import cz.jalmevel.cityguide.model.PathValue
import cz.jalmevel.cityguide.model.SectionBrief
import org.w3c.dom.Element
import java.io.ByteArrayInputStream
import java.text.SimpleDateFormat
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory

/**
 * A parsed tour, row by row as the database stores it.
 */
class ImportedTour(
    val sections: List<SectionBrief>,
    val items: List<ItemBrief>,
    val attributes: List<Attribute>,
    val controls: List<ControlBrief>,
    val options: List<Option>
) {
    /**
     * Every file the tour names, once each.
     */
    fun filePaths(): List<String> =
        (sections.map { it.thumbnailPath } + items.map { it.thumbnailPath } + attributes.map { it.path } +
            options.map { it.path }).mapNotNull { it?.value?.takeIf { v -> v.isNotBlank() } }.distinct()
}

/**
 * Reads the tour XML (README.md, Tour data): <tour> holds <section>s; a section holds <section>s,
 * <item>s and <control>s; an item holds <attribute>s; a control holds <option>s. A field is an
 * XML attribute or a child element of the same name. sortIndex is the position in the file
 * unless given; attributes, controls and options are numbered in file order.
 */
internal class TourParser {
    private val sections = ArrayList<SectionBrief>()
    private val items = ArrayList<ItemBrief>()
    private val attributes = ArrayList<Attribute>()
    private val controls = ArrayList<ControlBrief>()
    private val options = ArrayList<Option>()
    /**
     * Counts every section, item and attribute in file order, even those with their own sortIndex,
     * so later defaults still reflect their place in the file.
     */
    private var position = 0
    /**
     * Guids for attributes, controls and options, which the XML does not give; the one counter
     * keeps them distinct from each other within a parse.
     */
    private var nextGuid = 1L
    /**
     * Release dates are read as year-month-day in the device's default time zone.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    fun parse(xml: ByteArray): ImportedTour {
        val root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(ByteArrayInputStream(xml)).documentElement
        // Only <section> children of the root are read; other top-level elements are ignored.
        if (root.tagName != "tour") throw IllegalArgumentException("kořen není <tour>")
        root.children("section").forEach { section(it, null) }
        // Rejects a <tour> without a top-level <section>.
        if (sections.isEmpty()) throw IllegalArgumentException("zájezd nemá žádnou sekci")
        return ImportedTour(sections, items, attributes, controls, options)
    }

    private fun section(e: Element, parent: Long?) {
        val s = SectionBrief().apply {
            // Sections and items must carry their own guid, since sectionSection, sectionGuid and
            // itemGuid link to it.
            guid = e.requiredGuid()
            sectionSection = parent
            type = e.type(SectionType.values().associate { it.name to it.value })
            title = e.field("title")
            subtitle = e.field("subtitle")
            url = e.field("url")
            iconUrl = e.field("iconUrl")
            thumbnailUrl = e.field("thumbnailUrl")
            thumbnailPath = e.path("thumbnailPath")
            sortIndex = e.sortIndex()
        }
        sections.add(s)
        // Depth first: for <section><section/><item/></section> the rows come outer, inner, then
        // item, and the default sortIndex follows that order.
        e.children().forEach {
            when (it.tagName) {
                "section" -> section(it, s.guid)
                "item" -> item(it, s.guid)
                "control" -> control(it, s.guid)
            }
        }
    }

    private fun item(e: Element, section: Long) {
        val i = ItemBrief().apply {
            guid = e.requiredGuid()
            sectionGuid = section
            // An item without a type falls back to ItemType.DEFAULT; sections, attributes and
            // controls keep a null type instead.
            type = e.type(ItemType.values().associate { it.name to it.value }) ?: ItemType.DEFAULT.value
            title = e.field("title")
            subtitle = e.field("subtitle")
            text = e.field("text")
            textHtml = e.field("textHtml")
            textBlocks = e.field("textBlocks")
            url = e.field("url")
            iconUrl = e.field("iconUrl")
            thumbnailUrl = e.field("thumbnailUrl")
            thumbnailPath = e.path("thumbnailPath")
            // A bad date throws ParseException and a bad coordinate throws NumberFormatException;
            // both end the import as a format error.
            releaseDate = e.field("releaseDate")?.let { dateFormat.parse(it) }
            place = e.field("place")
            latitude = e.field("latitude")?.toDouble()
            longitude = e.field("longitude")?.toDouble()
            sortIndex = e.sortIndex()
        }
        items.add(i)
        e.children("attribute").forEach { a ->
            attributes.add(Attribute().apply {
                // The generated guid is what lets updateRatingInDb address this row later.
                guid = nextGuid++
                itemGuid = i.guid
                type = a.type(AttributeType.values().associate { it.name to it.value })
                value = a.field("value")
                text = a.field("text")
                textBlocks = a.field("textBlocks")
                textHtml = a.field("textHtml")
                url = a.field("url")
                path = a.path("path")
                sortIndex = a.sortIndex()
            })
        }
    }

    private fun control(e: Element, section: Long) {
        val c = ControlBrief().apply {
            // Controls and options take no sortIndex, so they do not advance position.
            guid = nextGuid++
            sectionGuid = section
            type = e.type(ControlType.values().associate { it.name to it.value })
        }
        controls.add(c)
        e.children("option").forEach { o ->
            options.add(Option().apply {
                guid = nextGuid++
                controlGuid = c.guid
                iconUrl = o.field("iconUrl")
                path = o.path("path")
            })
        }
    }

    private fun Element.children(tag: String? = null): List<Element> {
        val list = ArrayList<Element>()
        val nodes = childNodes
        for (i in 0 until nodes.length) {
            val n = nodes.item(i)
            // Takes only direct child elements; text, comments and deeper descendants are skipped.
            if (n is Element && (tag == null || n.tagName == tag)) list.add(n)
        }
        return list
    }

    /**
     * An XML attribute wins over a child element: for <item title="A"><title>B</title></item> the
     * title is A. An empty attribute gives an empty string, not null.
     */
    private fun Element.field(name: String): String? =
        if (hasAttribute(name)) getAttribute(name) else children(name).firstOrNull()?.textContent

    /**
     * Keeps the raw string; filePaths later drops the blank ones.
     */
    private fun Element.path(name: String): PathValue? = field(name)?.let { PathValue(it) }

    private fun Element.requiredGuid(): Long =
        field("guid")?.toLong() ?: throw IllegalArgumentException("<$tagName> bez guid")

    /**
     * Takes position before incrementing it: the third element in file order gets 2, unless it has
     * sortIndex="10", which gives 10 while position still moves on.
     */
    private fun Element.sortIndex(): Int = position++.let { field("sortIndex")?.toInt() ?: it }

    /**
     * A type is a number or the name of one of the known values.
     */
    private fun Element.type(known: Map<String, Int>): Int? = field("type")?.let {
        // "3" gives 3 whether or not a known value is 3; a known name maps through the enum's
        // name-to-value map, and anything else throws.
        it.toIntOrNull() ?: known[it] ?: throw IllegalArgumentException("neznámý typ $it v <$tagName>")
    }
}
