/*
 * Talks to the waste server and the sign-in service through Retrofit interfaces. The interfaces
 * are built on each request from one shared OkHttpClient and Moshi. Every call goes through
 * request, which emits LOADING and then one result, converted to LiveData. authorization() runs
 * inside that call, so an identity missing its registration or token shows up as an ERROR resource
 * rather than a thrown exception.
 */
package cz.jalmevel.cityguide.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import com.squareup.moshi.Moshi
import cz.jalmevel.cityguide.RC
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.model.NiaRegisterReq
import cz.jalmevel.cityguide.model.NiaRegisterRes
import cz.jalmevel.cityguide.model.WasteFlowState
import cz.jalmevel.cityguide.model.WasteSubmissionReq
import cz.jalmevel.cityguide.model.WasteSubmissionRes
import cz.jalmevel.cityguide.model.YardDetailRes
import cz.jalmevel.cityguide.preparator.NiaRegistrationException
import cz.jalmevel.cityguide.preparator.NoRegistrationException
import cz.jalmevel.cityguide.utils.NiaPrefs
import cz.jalmevel.cityguide.utils.WasteAccess
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import java.io.IOException

/**
 * The waste server at c.wasteBaseUrl: collection yards and the owner's prepared submissions.
 * Requests carry the signed-in identity's token when there is one.
 */
object WasteRepository {

    /**
     * A null authorization leaves the Authorization header out of the request.
     */
    fun yardDetail(id: String): LiveData<Resource<YardDetailRes>> =
        request { api<WasteApi>(c.wasteBaseUrl).yardDetail(id, authorization()) }.asLiveData()

    /**
     * Sends the finished hand-in (its yard, amounts and plate) as the owner's prepared submission;
     * answers the submission's id.
     */
    fun submit(state: WasteFlowState): LiveData<Resource<String>> =
        request {
            // quantities and licensePlate default to empty, so the body always carries both. The
            // map then keeps status, message and exception and replaces the data by the answer's
            // id, which is null when there is no body.
            api<WasteApi>(c.wasteBaseUrl).submit(
                state.yardId, authorization(), WasteSubmissionReq(state.quantities.orEmpty(), state.licensePlate.orEmpty())
            )
        }.map { Resource(it.status, it.data?.body?.id, it.message, it.exception) }.asLiveData()

    /**
     * The identity's token as an Authorization header; null for a request without an identity.
     * A stored identity lacking its registration or its token fails the request.
     */
    private fun authorization(): String? {
        val token = NiaPrefs.getNiaJWTTokenRes()?.token
        val registration = NiaPrefs.getNiaRegRes()
        // WasteAccess decides from the token and from whether a registration exists; the checks
        // below run only when it asks for a signed request.
        if (!WasteAccess.useAuthenticatedRequest(token, registration != null)) return null
        // The registration is checked before the token, so an identity lacking both reports the
        // missing registration.
        if (registration == null) throw NoRegistrationException()
        if (token.isNullOrBlank()) throw NiaRegistrationException()
        return "Bearer $token"
    }

    /**
     * The calls return Response rather than the body, so request can tell a 401 from other
     * failures without catching exceptions.
     */
    private interface WasteApi {
        @GET("collection-yards/{id}")
        suspend fun yardDetail(@Path("id") id: String, @Header("Authorization") auth: String?): Response<YardDetailRes>

        @POST("collection-yards/{id}/submissions")
        suspend fun submit(@Path("id") id: String, @Header("Authorization") auth: String?, @Body req: WasteSubmissionReq): Response<WasteSubmissionRes>
    }
}

/**
 * The sign-in service at RC.nia.loginBaseUrl.
 */
object NiaSignIn {

    /** Registers the identity of the given name; the answer carries its id and token. */
    fun register(name: String): LiveData<Resource<NiaRegisterRes>> =
        request { api<NiaApi>(RC.nia.loginBaseUrl.orEmpty()).register(NiaRegisterReq(name)) }.asLiveData()

    /**
     * register sends no Authorization header, so it works before any token exists.
     */
    private interface NiaApi {
        @POST("register")
        suspend fun register(@Body req: NiaRegisterReq): Response<NiaRegisterRes>
    }
}

/**
 * Shared by every interface that api() builds, so connections are pooled for both servers.
 */
private val client = OkHttpClient()
private val moshi = Moshi.Builder().build()

/**
 * Builds a new Retrofit and interface on each call; only the OkHttpClient and Moshi are reused.
 */
private inline fun <reified T> api(baseUrl: String): T =
    Retrofit.Builder().baseUrl(baseUrl).client(client).addConverterFactory(MoshiConverterFactory.create(moshi))
        .build().create(T::class.java)

/**
 * LOADING, then SUCCESS with the answer, ERROR_AUTHORIZATION (401) or ERROR with the error body,
 * ERROR_CONNECTION when the server cannot be reached, or ERROR with the identity's fault.
 */
private fun <T> request(call: suspend () -> Response<T>): Flow<Resource<T>> = flow {
    emit(Resource(Status.LOADING, null, null))
    val result = try {
        val response = call()
        // Only 401 gets its own status; 403, 404 and 5xx alike become ERROR with the error body as
        // the message.
        when {
            response.isSuccessful -> Resource(Status.SUCCESS, response.body(), null)
            response.code() == 401 -> Resource(Status.ERROR_AUTHORIZATION, null, response.errorBody()?.string())
            else -> Resource(Status.ERROR, null, response.errorBody()?.string())
        }
    } catch (e: IOException) {
        // The exception travels with the resource alongside its message.
        Resource(Status.ERROR_CONNECTION, null, e.message, e)
    } catch (e: NoRegistrationException) {
        Resource(Status.ERROR, null, e.message, e)
    } catch (e: NiaRegistrationException) {
        Resource(Status.ERROR, null, e.message, e)
    }
    emit(result)
}.flowOn(Dispatchers.IO)
