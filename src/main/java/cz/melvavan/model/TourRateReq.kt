/*
 * Request body pairing a code with a free-form rating map for Moshi.
 */
package cz.melvavan.model

import com.squareup.moshi.Json

data class TourRateReq(
    @Json(name = "code") val code: String?,
    @Json(name = "rating") val rating: Map<String, Any>?
)
