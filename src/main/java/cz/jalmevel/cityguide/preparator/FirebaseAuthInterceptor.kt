package cz.jalmevel.cityguide.preparator

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends the stored Firebase ID token as "Authorization: Bearer …". This build has no Firebase
 * sign-in, so unless a token has been stored in [idToken] requests pass unchanged.
 */
class FirebaseAuthInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val token = idToken ?: return chain.proceed(chain.request())
        return chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $token").build())
    }

    companion object {
        @Volatile
        var idToken: String? = null
    }
}
