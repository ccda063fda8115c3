/*
 * Declares the Retrofit HTTP API for the Melvavan backend (photo upload, POI rating, tour check,
 * rate and uncheck) and builds its implementation. Each call returns LiveData<ApiResponse<…>> and
 * sends an apiKey query parameter. The companion lazily creates one shared Config and one
 * singleton client. getInstance assembles OkHttp with timeouts and interceptors, then adds the
 * LiveData adapter and the given converter.
 */
package cz.melvavan

import androidx.lifecycle.LiveData
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import cz.jalmevel.cityguide.preparator.CityguideClient
import cz.jalmevel.cityguide.preparator.FirebaseAuthInterceptor
import cz.jalmevel.et_kutils.addFlipperInterceptor
import cz.jalmevel.et_kutils.network.api.ApiResponse
import cz.jalmevel.et_kutils.network.util.LiveDataCallAdapterFactory
import cz.melvavan.model.PhotoReq
import cz.melvavan.model.PoiRating
import cz.melvavan.model.PoiRatingRequestBody
import cz.melvavan.model.PoiRatingResponse
import cz.melvavan.model.TourCheckResp
import cz.melvavan.model.TourRateReq
import cz.melvavan.model.TourUncheckReq
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import pl.gumyns.retrofit_progress.ProgressInterceptor
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import java.util.Date
import java.util.concurrent.TimeUnit

interface MelvavanClient {

    /**
     * The leading slash makes Retrofit resolve this path from the host root, dropping any path in
     * the base URL. Relative paths such as poi/load/ are appended to the base URL instead.
     */
    @POST("/competition/photo/")
    fun addPhoto(@Body photoReq: PhotoReq, @Query("apiKey") apiKey: String = conf.apiKey): LiveData<ApiResponse<ResponseBody>>

    @GET("poi/load/")
    fun getRatingMelvavan(@Query("poi_id") id: String, @Query("apiKey") apiKey: String = conf.apiKey): LiveData<ApiResponse<PoiRating>>

    @POST("poi/rate/")
    fun addRating(@Body poiRatingRequestBody: PoiRatingRequestBody, @Query("apiKey") apiKey: String = conf.apiKey): LiveData<ApiResponse<PoiRatingResponse>>

    @GET("tour/check/")
    fun tourCheck(@Query("code") code: String, @Query("apiKey") apiKey: String = conf.apiKey): LiveData<ApiResponse<TourCheckResp>>

    @POST("/tour/rate/")
    fun addTourRating(@Body tourRateReq: TourRateReq, @Query("apiKey") apiKey: String = conf.apiKey): LiveData<ApiResponse<ResponseBody>>

    @POST("tour/uncheck/")
    fun tourUncheck(@Body tourUncheckReq: TourUncheckReq, @Query("apiKey") apiKey: String = conf.apiKey): LiveData<ApiResponse<ResponseBody>>

    companion object {
        // The default apiKey arguments read conf.apiKey on every call, so a later change to it
        // applies to subsequent requests.
        val conf: Config by lazy {
            Config()
        }

        // Built once on first use against melvavanApi, without auth and with the progress
        // interceptor.
        val instance: MelvavanClient by lazy {
            // Dates are parsed as RFC 3339, and nullSafe lets JSON null become a null Date.
            // Adapters added first take precedence, so this one wins over
            // KotlinJsonAdapterFactory.
            getInstance(conf.melvavanApi,
                    MoshiConverterFactory.create(Moshi.Builder().add(Date::class.java, Rfc3339DateJsonAdapter().nullSafe()).add(KotlinJsonAdapterFactory()).build()))
        }

        fun getInstance(url: String = conf.clientBaseUrl, converterFactory: Converter.Factory, hasAuth: Boolean = false, hasProgress: Boolean = true): MelvavanClient {
            val builder = Retrofit.Builder()
                    .baseUrl(url)

            val httpClient = OkHttpClient.Builder()
            httpClient.readTimeout(30, TimeUnit.SECONDS)
            httpClient.writeTimeout(30, TimeUnit.SECONDS)
            addFlipperInterceptor(httpClient)

            // OkHttp runs application interceptors in the order they are added, so the auth
            // interceptor runs before the progress interceptor.
            if (hasAuth)
                httpClient.addInterceptor(FirebaseAuthInterceptor())

            if (hasProgress)
                httpClient.addInterceptor(ProgressInterceptor(CityguideClient.pool))


            builder.client(httpClient.build())
            // Without this factory, invoking any method fails, because no adapter handles the
            // LiveData return types.
            builder.addCallAdapterFactory(LiveDataCallAdapterFactory())
            builder.addConverterFactory(converterFactory)

            // Each call builds a fresh OkHttpClient and Retrofit; only instance is cached.
            return builder.build().create(MelvavanClient::class.java)
        }
    }
}
