/*
 * Wraps three tour and photo requests of MelvavanClient.instance, each in an anonymous
 * NetworkOnlyResource whose createCall makes that one request, and returns asLiveData() so callers
 * observe a Resource of the response; the class holds no state of its own.
 */
package cz.melvavan.repository

import androidx.lifecycle.LiveData
import cz.jalmevel.et_kutils.network.repository.NetworkOnlyResource
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.melvavan.MelvavanClient
import cz.melvavan.model.PhotoReq
import cz.melvavan.model.TourCheckResp
import cz.melvavan.model.TourUncheckReq
import okhttp3.ResponseBody

class BaseRepository {

    fun tourCheck(code: String): LiveData<Resource<TourCheckResp>> {

        return object : NetworkOnlyResource<TourCheckResp>() {
            override fun createCall() = MelvavanClient.instance.tourCheck(code)
        }.asLiveData()
    }

    fun tourUncheck(code: String): LiveData<Resource<ResponseBody>> {

        return object : NetworkOnlyResource<ResponseBody>() {
            /**
             * Unlike tourCheck, which passes the code directly, tourUncheck wraps the code in a
             * TourUncheckReq body.
             */
            override fun createCall() = MelvavanClient.instance.tourUncheck(TourUncheckReq(code))
        }.asLiveData()
    }

    fun addPhoto(photoReq: PhotoReq): LiveData<Resource<ResponseBody>> {

        return object : NetworkOnlyResource<ResponseBody>() {
            override fun createCall() = MelvavanClient.instance.addPhoto(photoReq)
        }.asLiveData()
    }

}
