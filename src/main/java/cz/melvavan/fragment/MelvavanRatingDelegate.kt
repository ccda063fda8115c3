/*
 * Applies a POI rating response to a rating attribute, saves the attribute to the database and
 * marks the POI as rated. It then pushes the attribute's values into the fragment's rating widget.
 * runBlocking holds the calling thread until all of this has finished.
 */
package cz.melvavan.fragment

import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.preparator.RatingRepository
import cz.jalmevel.et_kutils.lets
import cz.melvavan.MelvavanPrefs
import cz.melvavan.model.PoiRatingResponse

import kotlinx.coroutines.runBlocking

internal class MelvavanRatingDelegate(
    val fragment: MelvavanDetailFragment,
    val attribute: Attribute,
    val id: String
) : IRatingDelegate {
    override fun ratingUpdate(poiRating: PoiRatingResponse?) {
        runBlocking {
            val ratingValue: Double? = poiRating?.rating?.value
            val votes: Int? = poiRating?.rating?.voted
            ratingValue.lets(votes) { value, voted ->
                attribute.value = value.toString()
                attribute.text = "${voted}x"
                RatingRepository().updateRatingToDB(attribute)
                MelvavanPrefs.setRatedPois(id)
            }
            // The widget refreshes from the attribute even when the response had no data. The
            // refresh is skipped if the widget has no bound holder.
            val holder = fragment.ratingw?.lastHolder
            if (holder != null) {
                fragment.ratingw?.rating = attribute.value?.toFloatOrNull()
                fragment.ratingw?.count = attribute.text
                fragment.ratingw?.refreshView(holder)
            }
        }
    }
}
