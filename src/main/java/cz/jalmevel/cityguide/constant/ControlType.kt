/*
 * Numbers the kinds of section controls. value is the stored Control.type.
 */
package cz.jalmevel.cityguide.constant

/**
 * Kinds of section controls, stored as Control.type.
 */
enum class ControlType(val value: Int) {
    BUBBLE_COUNT(1),
    TOP_IMAGE(2)
}
