package cz.jalmevel.cityguide.preparator

import androidx.lifecycle.LiveData
import androidx.lifecycle.asLiveData
import cz.jalmevel.cityguide.model.MPItemResponse
import cz.jalmevel.et_kutils.network.vo.Resource
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody

/**
 * Turns flow-producing functions into LiveData for reading ratings and comments, posting ratings
 * and posting marketplace ratings. asLiveData collects each flow only while the LiveData has
 * active observers. The database update is the exception: it runs synchronously.
 */
class RatingRepository() {

    fun rating(guid: String): LiveData<Resource<Rating>> {
        return ratingFlow(guid).asLiveData()
    }

    fun ratingComments(guid: String): LiveData<Resource<List<RatingComment>>> {
        return ratingCommentsFlow(guid).asLiveData()
    }

    fun addRating(guid: String, value: Int, description: String): LiveData<Resource<ResponseBody>> {
        return addRatingFlow(guid, value, description).asLiveData()
    }

    fun updateRatingToDB(attribute: Attribute) {
        // Blocks the calling thread until updateRatingInDb completes, so the write has finished
        // when this returns.
        runBlocking {
            updateRatingInDb(attribute)
        }
    }

    fun addMpRating(id: Long, value: Double?, description: String): LiveData<Resource<MPItemResponse>> {
        // addMpRatingFlow takes description before value, so the two arguments are swapped on the
        // way through.
        return addMpRatingFlow(id, description, value).asLiveData()
    }
}
