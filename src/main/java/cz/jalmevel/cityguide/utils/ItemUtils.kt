/*
 * Extension helpers for item data: picking attributes by type, and prefixing site-relative links
 * with a configured base url.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.RC
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute

/**
 * The item's attributes of the given types, in the tour's order.
 */
fun ItemFull.extractAttrs(vararg types: AttributeType): List<Attribute> {
    // Types are matched by their value, so an attribute is kept when its type equals any requested
    // value; calling this with no types gives an empty list.
    val values = types.map { it.value }
    return attributes.filter { it.type in values }.sortedBy { it.sortIndex }
}

/**
 * A site-relative link ("/...") gets RC.defaultAbsoluteBaseUrl in front when one is configured;
 * anything else is returned as it is.
 */
fun String.absolutizeUrlIfConfigured(): String? =
    if (startsWith("/") && RC.defaultAbsoluteBaseUrl.isNotBlank()) RC.defaultAbsoluteBaseUrl.trimEnd('/') + this
    else this
