/*
 * Numbers the kinds of items. value is the stored type, and 0 is the default.
 */
package cz.jalmevel.cityguide.constant

/**
 * Kinds of items, stored as ItemFull.type; an item without a type is DEFAULT.
 */
enum class ItemType(val value: Int) {
    DEFAULT(0),
    QUIZZ(1),
    DIRECT_ATTACHMENT(2),
    BUSINESS_CARD(3)
}
