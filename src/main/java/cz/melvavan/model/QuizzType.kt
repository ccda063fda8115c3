/*
 * Quiz kinds whose JSON spellings Moshi reads from each constant's @Json annotation.
 */
package cz.melvavan.model

import com.squareup.moshi.Json

enum class QuizzType(value: String) {
    @Json(name = "singleChoice") SINGLE_CHOICE("singleChoice"),
    @Json(name = "sortList") SORT_LIST("sortList"),
    @Json(name = "selectPairs") SELECT_PAIRS("selectPairs")
}
