/*
 * Moshi-mapped response carrying an error flag, its message and a nested rating value with its
 * vote count.
 */
package cz.melvavan.model

import com.squareup.moshi.Json

data class PoiRatingResponse(
    @Json(name = "error") val error: Boolean?,
    @Json(name = "errorMsg") val errorMsg: String?,
    @Json(name = "rating") val rating: Rating?
) {
    data class Rating(
        @Json(name = "value") val value: Double?,
        @Json(name = "voted") val voted: Int?
    )
}
