/*
 * Turns the LiveData<ApiResponse> that a subclass returns from createCall into a
 * LiveData<Resource> that emits LOADING and then one final state. createCall runs once for each
 * asLiveData call. MediatorLiveData observes its sources only while it is active, so the call
 * itself starts only once the result has an active observer.
 */
package cz.jalmevel.et_kutils.network.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status
import java.io.IOException

/**
 * A request with no local cache: LOADING first, then the call's result. A failure to reach the
 * server (an IOException) is ERROR_CONNECTION; an error answer is ERROR with its body as message.
 */
abstract class NetworkOnlyResource<T> {

    abstract fun createCall(): LiveData<ApiResponse<T>>

    fun asLiveData(): LiveData<Resource<T>> {
        val result = MediatorLiveData<Resource<T>>()
        // Unlike setting value, postValue does not require the caller to be on the main thread.
        result.postValue(Resource(Status.LOADING, null, null))
        val call = createCall()
        // The source is dropped on its first response, so exactly one final Resource follows
        // LOADING.
        result.addSource(call) { response ->
            result.removeSource(call)
            result.value = when {
                response.isSuccessful -> Resource(Status.SUCCESS, response.body, null)
                // An HTTP error answer has a null error and lands in ERROR. Only a thrown
                // IOException, such as no network or a timeout, gives ERROR_CONNECTION.
                response.error is IOException -> Resource(Status.ERROR_CONNECTION, null, response.errorMessage)
                else -> Resource(Status.ERROR, null, response.errorMessage)
            }
        }
        return result
    }
}
