/*
 * Moshi-mapped response naming the guide, tour and email, each possibly null.
 */
package cz.melvavan.model

import com.squareup.moshi.Json

data class TourCheckResp(
    @Json(name = "guideId") val guideId: Int?,
    @Json(name = "tourId") val tourId: Int?,
    @Json(name = "email") val email: String?
)
