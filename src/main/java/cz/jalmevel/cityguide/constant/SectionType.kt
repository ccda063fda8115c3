/*
 * Numbers the special section kinds. ListItemResolver draws HEADER sections as bold titles.
 */
package cz.jalmevel.cityguide.constant

/**
 * Kinds of sections, stored as SectionBrief.type; a plain section has no type.
 */
enum class SectionType(val value: Int) {
    ROOT_MELVAVAN(1),
    HEADER(2)
}
