/*
 * Wraps the rating endpoints of CityguideClient.api in cold flows of Resource; each flow runs its
 * call on the IO dispatcher when collected. updateRatingInDb writes a changed rating back to the
 * attribute row.
 */
package cz.jalmevel.cityguide.preparator

import com.squareup.moshi.JsonClass
import cz.jalmevel.cityguide.DB
import cz.jalmevel.cityguide.model.MPItemResponse
import cz.jalmevel.et_kutils.network.vo.Resource
import cz.jalmevel.et_kutils.network.vo.Status
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.ResponseBody
import retrofit2.HttpException
import java.io.IOException

/**
 * A place's rating: the average and how many voted.
 */
@JsonClass(generateAdapter = true)
class Rating(val value: Double?, val voted: Int?)

/**
 * One user's rating of a place with its text.
 */
@JsonClass(generateAdapter = true)
class RatingComment(val value: Int?, val description: String?)

/**
 * Body of a rating for a place keyed by guid: an integer score and a text.
 */
@JsonClass(generateAdapter = true)
class AddRatingReq(val value: Int, val description: String)

/**
 * Body of a rating for an item keyed by numeric id; here the score is a Double and may be null.
 */
@JsonClass(generateAdapter = true)
class AddMpRatingReq(val description: String, val value: Double?)

/**
 * Every collection sends a new request; nothing is cached between collectors.
 */
fun ratingFlow(guid: String): Flow<Resource<Rating>> = resourceFlow { CityguideClient.api.rating(guid) }

fun ratingCommentsFlow(guid: String): Flow<Resource<List<RatingComment>>> =
    resourceFlow { CityguideClient.api.ratingComments(guid) }

fun addRatingFlow(guid: String, value: Int, description: String): Flow<Resource<ResponseBody>> =
    resourceFlow { CityguideClient.api.addRating(guid, AddRatingReq(value, description)) }

fun addMpRatingFlow(id: Long, description: String, value: Double?): Flow<Resource<MPItemResponse>> =
    resourceFlow { CityguideClient.api.addMpRating(id, AddMpRatingReq(description, value)) }

/**
 * Stores the attribute's value and text (a place's rating and vote count) in the database.
 */
suspend fun updateRatingInDb(attribute: Attribute) {
    // An attribute with no guid has no row to update, so it is skipped.
    val guid = attribute.guid ?: return
    DB.attributeDao().updateValueAndText(guid, attribute.value, attribute.text)
}

/**
 * LOADING, then SUCCESS with the answer, ERROR with the server's error body, or
 * ERROR_CONNECTION when the server cannot be reached.
 */
private fun <T> resourceFlow(call: suspend () -> T): Flow<Resource<T>> = flow {
    // Emitted before the call starts, so a collector sees LOADING first.
    emit(Resource(Status.LOADING, null, null))
    val result = try {
        Resource(Status.SUCCESS, call(), null)
    } catch (e: HttpException) {
        Resource(Status.ERROR, null, e.response()?.errorBody()?.string())
    } catch (e: IOException) {
        Resource(Status.ERROR_CONNECTION, null, e.message)
    }
    emit(result)
}.flowOn(Dispatchers.IO)
