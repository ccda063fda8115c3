/*
 * Moshi request body sending a photo string together with a code and email.
 */
package cz.melvavan.model

import com.squareup.moshi.Json

data class PhotoReq(

		@Json(name = "code")
		val code: String?,

		@Json(name = "email")
		val email: String?,

		@Json(name = "photo")
		val photo: String?
)
