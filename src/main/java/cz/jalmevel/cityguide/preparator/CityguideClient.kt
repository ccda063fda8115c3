/*
 * Builds the Retrofit interfaces the app talks through: one shared client for the framework API,
 * created on first use, and a new notification client on every call. Both parse JSON with Moshi.
 * CityguideApi's suspend functions are meant to be called from coroutines, and RatingFlows wraps
 * them in flows. NotificationApi returns a Call that the caller runs itself.
 */
package cz.jalmevel.cityguide.preparator

import com.squareup.moshi.Moshi
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.model.MPItemResponse
import cz.jalmevel.cityguide.model.NotificationUpdateReq
import cz.jalmevel.cityguide.model.NotificationUpdateResp
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import pl.gumyns.retrofit_progress.ProgressListenerPool
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

object CityguideClient {
    /** Download progress of every client built with a ProgressInterceptor. */
    val pool = ProgressListenerPool()

    /** The framework's own API at c.clientBaseUrl, built on first use. */
    val api: CityguideApi by lazy {
        // Built without its own OkHttpClient, so no interceptor adds headers or sign-in to these
        // requests.
        Retrofit.Builder()
            .baseUrl(c.clientBaseUrl)
            .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().build()))
            .build()
            .create(CityguideApi::class.java)
    }

    /** The notification server's API at c.notificationUrl; AuthByIdInterceptor's headers identify the device. */
    fun getNotificationInstance(): NotificationApi =
        Retrofit.Builder()
            .baseUrl(c.notificationUrl)
            .client(OkHttpClient.Builder().addInterceptor(AuthByIdInterceptor()).build())
            .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().build()))
            .build()
            .create(NotificationApi::class.java)
}

/**
 * Its instance comes from getNotificationInstance, which builds a new OkHttpClient and Retrofit on
 * every call.
 */
interface NotificationApi {
    /** Registers the device's messaging token (replacing instanceIdOld); the answer holds the device's id. */
    @POST("token")
    fun updateToken(@Body req: NotificationUpdateReq): Call<NotificationUpdateResp>
}

interface CityguideApi {
    /**
     * guid goes in as a path segment, so a place's key is a string here, while addMpRating takes a
     * numeric id.
     */
    @GET("rating/{guid}")
    suspend fun rating(@Path("guid") guid: String): Rating

    @GET("rating/{guid}/comments")
    suspend fun ratingComments(@Path("guid") guid: String): List<RatingComment>

    @POST("rating/{guid}")
    suspend fun addRating(@Path("guid") guid: String, @Body req: AddRatingReq): ResponseBody

    @POST("mp/items/{id}/rating")
    suspend fun addMpRating(@Path("id") id: Long, @Body req: AddMpRatingReq): MPItemResponse
}
