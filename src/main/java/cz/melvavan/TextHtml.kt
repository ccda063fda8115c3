/*
 * HTML tag names for three heading levels and a paragraph.
 */
package cz.melvavan

enum class TextHtml(value : String) {
    H1("h1"), H2("h2"), H3("h3"), P("p")
}
