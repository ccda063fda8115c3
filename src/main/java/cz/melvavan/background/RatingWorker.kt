/*
 * Sends one POI rating to the server as a background WorkManager job, and has the job retried when
 * the request fails.
 */
package cz.melvavan.background

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeForeverOnceWhenFinished
import cz.melvavan.model.PoiRatingRequestBody
import cz.melvavan.repository.RatingRepository

class RatingWorker(appContext: Context, workerParams: WorkerParameters) : ListenableWorker(appContext, workerParams) {

    /**
     * Returns the future at once. It completes with success when the repository result reports
     * SUCCESS, or with retry on any other status except LOADING.
     */
    override fun startWork(): ListenableFuture<Result> {
        val future = SettableFuture.create<Result>()

        // POI_ID must be present in the input data, or the !! throws. RATING falls back to 0 when
        // missing.
        val poiId = inputData.getString("POI_ID")!!
        val rating = inputData.getInt("RATING", 0)

        // The POI id is sent as a number, so "12" becomes 12.0, and an id that does not parse is
        // sent as null.
        val data = PoiRatingRequestBody(
            poiId.toDoubleOrNull(),
            PoiRatingRequestBody.Rating(rating)
        )

        println("XXXX RatingWorker startwork poi_id " + poiId)

        RatingRepository().addRating(data).observeForeverOnceWhenFinished {
            if (it.status == Status.SUCCESS) {
                future.set(Result.success())

                println("XXXX RatingWorker startwork poi_id " + poiId + " SUCESS")
            } else if (it.status != Status.LOADING) {
                println("XXXX RatingWorker startwork poi_id " + poiId + " FAILED")
                future.set(Result.retry())
            }
        }

        return future
    }
}
