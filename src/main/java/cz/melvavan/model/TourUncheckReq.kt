/*
 * Moshi request body holding only a possibly null code.
 */
package cz.melvavan.model

import com.squareup.moshi.Json

data class TourUncheckReq(@Json(name = "code") val code: String?)
