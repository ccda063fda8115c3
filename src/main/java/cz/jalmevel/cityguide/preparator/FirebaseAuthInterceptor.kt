// Stand-in for the framework's Firebase sign-in interceptor: a sign-in service is not rebuilt here,
// so requests pass unchanged (the app's own client is built without auth anyway).
package cz.jalmevel.cityguide.preparator

import okhttp3.Interceptor
import okhttp3.Response

class FirebaseAuthInterceptor : Interceptor {

    /**
     * Passes every request on unchanged, adds no header, and returns the response as it came.
     */
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}
