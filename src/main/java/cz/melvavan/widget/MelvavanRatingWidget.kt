/*
 * Shows a point of interest's rating in a list row and keeps it in step with a rating fetched
 * asynchronously. bind() tags the row with this widget, wires the rate button, starts getRating()
 * and at once calls refreshView() with whatever rating and count are already held. When the fetch
 * succeeds, getRating() stores the new values, copies them into the attached Attribute and saves
 * it, then calls refreshView() again if the row is still tagged with this widget. refreshView()
 * only reads the widget's fields and the rated-POI preference.
 */
package cz.melvavan.widget

import android.view.View

import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.lets
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import cz.melvavan.MelvavanPrefs
import cz.melvavan.R
import cz.melvavan.repository.RatingRepository
import kotlinx.android.synthetic.main.widget_melvavan_rating.view.*

class MelvavanRatingWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.widget_melvavan_rating

    //////////////////////////////////////////////////////////////////

    var clickOnRate: View.OnClickListener? = null

    var attribute: Attribute? = null
    var poiID: String? = null

    //////////////////////////////////////////////////////////////////

    var rating: Float? = null
    // Built by getRating() from the fetched count plus an "x" suffix; for example, a count of 12
    // becomes "12x".
    var count: String? = null // for display in textView

    //////////////////////////////////////////////////////////////////

    var lastHolder: DynamicViewHolder? = null

    //////////////////////////////////////////////////////////////////

    fun getRating(holder: DynamicViewHolder) {
        val itemView = holder.itemView

        // Copied into a local val so that the null check smart-casts; a mutable property cannot be
        // smart-cast.
        val poiID = poiID
        if (poiID != null) {
            // The row's context must be a MainActivity or the cast throws; when poiID is null, no
            // request is made at all.
            RatingRepository().rating(poiID).observeOnceWhenFinished(itemView.context as MainActivity) { resource ->
                if (resource.status != Status.LOADING) {
                    if (resource.status == Status.SUCCESS) {
                        rating = resource.data?.hodnoceni
                        count = "${resource.data?.hodnoceni2}x"

                        // The Attribute is only written and saved when it is set and both rating
                        // and count are non-null.
                        attribute?.let { safeAttribute ->
                            rating.lets(count) { rating, count ->
                                safeAttribute.value = rating.toString()
                                safeAttribute.text = count

                                cz.jalmevel.cityguide.preparator.RatingRepository().updateRatingToDB(safeAttribute)
                            }
                        }

                        // Only a successful result refreshes the view, and only while the row
                        // still shows this widget; on error the previous rating and count stay.
                        if (holder.itemView.tag === this@MelvavanRatingWidget) refreshView(holder)
                    }
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////

    fun refreshView(holder: DynamicViewHolder) {
        val itemView = holder.itemView

        // The button stays enabled while this POI is not yet recorded as rated in MelvavanPrefs;
        // with no poiID, the button keeps its previous enabled state.
        poiID?.let { safePoiID ->
            itemView.ratingButton.isEnabled = MelvavanPrefs.isPoiRated(safePoiID).not()
        }

        if (itemView.ratingButton.isEnabled) {
            itemView.ratingButton.setBackgroundColor(appContext.getETColor(R.color.wrongColor))
        } else {
            // Same colour as the enabled case, but with 0.25f passed to getETColor, so a rated POI
            // gets a different button look.
            itemView.ratingButton.setBackgroundColor(appContext.getETColor(R.color.wrongColor, 0.25f))
        }

        // With no fetched rating yet, the bar shows zero stars.
        itemView.ratingBar?.rating = rating ?: 0f
        itemView.countTextView?.text = count
    }

    //////////////////////////////////////////////////////////////////

    override fun bind(holder: DynamicViewHolder) {
        lastHolder = holder
        // The tag marks which widget owns this row, so a late rating callback from a recycled row
        // does not redraw someone else's content.
        holder.itemView.tag = this

        holder.itemView.ratingButton.setOnClickListener(clickOnRate)

        //rating
        getRating(holder)

        //poi rated?
        refreshView(holder)
    }
}
