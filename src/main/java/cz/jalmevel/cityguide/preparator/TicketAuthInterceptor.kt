/*
 * OkHttp interceptor that rebuilds each outgoing request with DeviceId and CustomerId headers
 * before passing it on down the chain.
 */
package cz.jalmevel.cityguide.preparator

import com.onesignal.OneSignal
import cz.jalmevel.cityguide.c
import okhttp3.Interceptor
import okhttp3.Response

class TicketAuthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val requestBuilder = chain.request().newBuilder()

        val deviceState = OneSignal.getDeviceState()
        // If OneSignal has no device state or user id, the header value becomes the text "null".
        requestBuilder.header("DeviceId", deviceState?.userId.toString())
        requestBuilder.header("CustomerId", c.customerId.toString())

        return chain.proceed(requestBuilder.build())
    }
}
