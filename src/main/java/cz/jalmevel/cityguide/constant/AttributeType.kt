/*
 * Numbers the kinds of item attributes. value is what the database stores and what a numeric type
 * in the tour file must match.
 */
package cz.jalmevel.cityguide.constant

/**
 * Kinds of item attributes, stored as Attribute.type. The tour file names them by these names
 * (or gives the number).
 */
enum class AttributeType(val value: Int) {
    POIS(1),
    SLIDER_IMAGE(2),
    EXPANDABLE_HTML(3),
    RATING(4),
    MELVAVAN_ID(5),
    GPX(6),
    ATTACHMENT_PDF(7),
    ONLINE_IMAGE(8),
    FILE_ONLINE(9),
    BUSINESS_CARD(10)
}
