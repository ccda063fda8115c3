/*
 * Moshi-mapped response carrying a nullable error flag and its message text.
 */
package cz.melvavan.model

import com.squareup.moshi.Json

data class BaseResponse(

        @Json(name = "error")
        val error: Boolean?,

        @Json(name = "errorMsg")
        val errorMsg: String?
)
