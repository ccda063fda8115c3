/*
 * Plugs into Retrofit so that a service method declared as returning LiveData<ApiResponse<T>> gets
 * a LiveData that enqueues its call and posts the wrapped result. For any other return type, get
 * returns null so that Retrofit tries its other adapter factories. A LiveData holding anything but
 * a parameterised ApiResponse is rejected with IllegalArgumentException.
 */
package cz.jalmevel.et_kutils.network.util

import androidx.lifecycle.LiveData
import cz.jalmevel.et_kutils.network.api.ApiResponse
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.atomic.AtomicBoolean

/** Lets Retrofit service methods return LiveData<ApiResponse<T>>. */
class LiveDataCallAdapterFactory : CallAdapter.Factory() {

    override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        if (getRawType(returnType) != LiveData::class.java) return null
        val wrapped = getParameterUpperBound(0, returnType as ParameterizedType)
        require(getRawType(wrapped) == ApiResponse::class.java && wrapped is ParameterizedType) {
            "LiveData must hold ApiResponse<T>"
        }
        // The body type handed to Retrofit's converters is the argument of ApiResponse:
        // LiveData<ApiResponse<User>> gives User.
        return LiveDataCallAdapter<Any>(getParameterUpperBound(0, wrapped))
    }

    private class LiveDataCallAdapter<R>(private val responseType: Type) : CallAdapter<R, LiveData<ApiResponse<R>>> {
        override fun responseType() = responseType

        /** The call starts when the LiveData first gets an active observer, and runs once. */
        override fun adapt(call: Call<R>): LiveData<ApiResponse<R>> = object : LiveData<ApiResponse<R>>() {
            // Stops a later onActive, after observers leave and come back, from enqueuing the same
            // call again. A Retrofit Call can be executed only once.
            private val started = AtomicBoolean(false)

            override fun onActive() {
                if (started.compareAndSet(false, true)) {
                    call.enqueue(object : Callback<R> {
                        // postValue delivers on the main thread whichever thread the callback runs
                        // on.
                        override fun onResponse(call: Call<R>, response: Response<R>) = postValue(ApiResponse.create(response))
                        override fun onFailure(call: Call<R>, t: Throwable) = postValue(ApiResponse.create(t))
                    })
                }
            }
        }
    }
}
