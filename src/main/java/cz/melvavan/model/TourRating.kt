/*
 * Rating item whose rating and text sit outside data-class equals and copy.
 */
package cz.melvavan.model

data class TourRating(
    val title: String? = "",
    val hint: String? = "",
    val key: String
) {
    /**
     * Key "a" gives "a_s" here and "a_t" below.
     */
    val valueKey: String = key + "_s"
    val textKey: String = key + "_t"

    var rating: Float = 0f
    var text: String = ""
}
