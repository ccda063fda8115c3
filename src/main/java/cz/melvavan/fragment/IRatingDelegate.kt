/*
 * Callback contract for receiving an updated, possibly null, POI rating response.
 */
package cz.melvavan.fragment

import cz.melvavan.model.PoiRatingResponse

interface IRatingDelegate {
    fun ratingUpdate(poiRating: PoiRatingResponse?)
}
