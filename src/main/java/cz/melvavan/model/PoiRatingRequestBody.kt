/*
 * Moshi request body nesting the integer rating value inside a "rating" object beside poi_id.
 */
package cz.melvavan.model

import com.squareup.moshi.Json

data class PoiRatingRequestBody(
		@Json(name = "poi_id")
		val poiId: Double?,
		@Json(name = "rating")
		val rating: Rating?
) {
	data class Rating(
			@Json(name = "value")
			val value: Int?
	)
}
