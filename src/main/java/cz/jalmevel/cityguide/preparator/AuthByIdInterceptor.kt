/*
 * Stamps identifying headers onto every outgoing OkHttp request before passing it down the chain.
 * These are the OneSignal player id, whatever addDeviceInfo adds, the stored previous instance id
 * and EId tokens when present, and the customer id from RC.
 */
package cz.jalmevel.cityguide.preparator

import com.onesignal.OSDeviceState
import com.onesignal.OneSignal
import cz.jalmevel.cityguide.RC
import cz.jalmevel.cityguide.utils.CityguidePrefs
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class AuthByIdInterceptor: Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val requestBuilder: Request.Builder = chain.request().newBuilder()
        val deviceState: OSDeviceState? = OneSignal.getDeviceState()
        // With no device state or user id, the header is still sent, holding an empty string.
        val playerId: String = deviceState?.userId ?: ""
        requestBuilder.header("DeviceId", playerId)
        // Runs the suspending helper on the network thread and waits for it, so its headers are
        // set before build().
        runBlocking { addDeviceInfo(requestBuilder) }
        CityguidePrefs.syncInstanceIdToken?.let {
            requestBuilder.header("InstanceIdOld", it )
        }
        requestBuilder.header("CustomerId", RC.general.customerId.toString())
        CityguidePrefs.eIdToken?.let { requestBuilder.header("EId", it) }
        return chain.proceed(requestBuilder.build())
    }
}
