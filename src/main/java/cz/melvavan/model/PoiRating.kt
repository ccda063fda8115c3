/*
 * Moshi-mapped rating record; underscored JSON keys map to camel-case fields, and id decodes as a
 * Double.
 */
package cz.melvavan.model

import com.squareup.moshi.Json

data class PoiRating(
		@Json(name = "hodnoceni")
		val hodnoceni: Float?,
		@Json(name = "hodnoceni_1")
		val hodnoceni1: Float?,

		@Json(name = "hodnoceni_2")
		val hodnoceni2: Int?,

		@Json(name = "id")
		val id: Double?
)
