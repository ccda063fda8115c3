package cz.jalmevel.cityguide.model

import com.squareup.moshi.JsonClass

/**
 * The framework API's answer to a rating of an item: the item's new average and vote count.
 */
@JsonClass(generateAdapter = true)
class MPItemResponse(val id: Long?, val value: Double?, val voted: Int?)
