/*
 * Exposes POI rating reads and writes and tour rating submission as LiveData of Resource, each
 * built from an anonymous NetworkOnlyResource whose createCall makes one MelvavanClient.instance
 * request. Only addTourRating transforms its input, flattening the rating list into a key-value
 * map before sending.
 */
package cz.melvavan.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.et_kutils.network.repository.NetworkOnlyResource
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.melvavan.MelvavanClient
import cz.melvavan.MelvavanPrefs
import cz.melvavan.model.PoiRating
import cz.melvavan.model.PoiRatingRequestBody
import cz.melvavan.model.PoiRatingResponse
import cz.melvavan.model.TourRateReq
import cz.melvavan.model.TourRating
import okhttp3.ResponseBody
import java.util.ArrayList
import java.util.HashMap

class RatingRepository {

    fun rating(id: String): LiveData<Resource<PoiRating>> {

        return object : NetworkOnlyResource<PoiRating>() {
            override fun createCall() = MelvavanClient.instance.getRatingMelvavan(id)
        }.asLiveData()
    }

    fun addRating(poiRatingRequestBody: PoiRatingRequestBody): LiveData<Resource<PoiRatingResponse>> {

        return object : NetworkOnlyResource<PoiRatingResponse>() {
            override fun createCall() = MelvavanClient.instance.addRating(poiRatingRequestBody)
        }.asLiveData()
    }

    fun addTourRating(list: ArrayList<TourRating>): LiveData<Resource<ResponseBody>> {

        return object : NetworkOnlyResource<ResponseBody>() {
            /**
             * The map is built inside createCall, so the list contents and MelvavanPrefs.tourCode
             * are read when the call is created, not when addTourRating runs.
             */
            override fun createCall() = run {

                val map: HashMap<String, Any> = HashMap()
                list?.forEach {
                    // Each TourRating adds two entries, with its text under textKey and its rating
                    // under valueKey. A key repeated across items keeps the last item's value, and
                    // an empty list sends an empty map.
                    map[it.textKey] = it.text
                    map[it.valueKey] = it.rating
                }

                MelvavanClient.instance.addTourRating(TourRateReq(MelvavanPrefs.tourCode, map))
            }
        }.asLiveData()
    }

}
