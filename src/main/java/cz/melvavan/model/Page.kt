/*
 * Serializable named page grouping a list of quiz elements.
 */
package cz.melvavan.model

import java.io.Serializable

data class Page(
        var name: String?,
        var elements: List<Element>?
) : Serializable
