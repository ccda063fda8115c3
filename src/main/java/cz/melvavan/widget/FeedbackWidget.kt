/*
 * Shows one TourRating as a title, a five-star bar and a text field, and saves each change through
 * MelvavanPrefs. bind first swaps in the stored rating with the same key, if there is one. It then
 * fills the views and attaches listeners that update rating and save it on each star change and
 * text edit. The listeners are attached before the initial values are set, so loading the stars
 * and text may itself trigger a save.
 */
package cz.melvavan.widget

import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRatingBar
import cz.jalmevel.et_kutils.view.EditTextEternal
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import cz.melvavan.MelvavanPrefs
import cz.melvavan.R
import cz.melvavan.model.TourRating

class FeedbackWidget : MyNoIdDynamicWidget<DynamicViewHolder>() {

    override val viewLayoutId = R.layout.widget_feedback

    var rating: TourRating? = null

    override fun bind(holder: DynamicViewHolder) {

        val itemView = holder.itemView

        // When a stored entry exists it replaces the passed-in object, so later edits go to the
        // stored instance.
        val savedRating = MelvavanPrefs.getFeedback()[rating?.key]
        if (savedRating != null) {
            rating = savedRating
        }

        // The markup is parsed as written; the view draws the text in capitals.
        itemView.findViewById<TextView>(R.id.titleTextView).apply { isAllCaps = true }.text =
            Html.fromHtml(rating?.title ?: "")

        // Step 1 with 5 stars limits ratings to whole values from 0 to 5.
        itemView.findViewById<AppCompatRatingBar>(R.id.ratingBar).stepSize = 1F
        itemView.findViewById<AppCompatRatingBar>(R.id.ratingBar).numStars = 5

        itemView.findViewById<AppCompatRatingBar>(R.id.ratingBar)?.onRatingBarChangeListener =
            RatingBar.OnRatingBarChangeListener { ratingBar, _, _ ->
                rating?.rating = ratingBar.rating
                rating?.let { MelvavanPrefs.setFeedback(it) }
            }

        // Shows 0 stars when there is no rating or no value.
        itemView.findViewById<AppCompatRatingBar>(R.id.ratingBar).rating = rating?.rating ?: 0F

        itemView.findViewById<EditTextEternal>(R.id.editText)?.hint = rating?.hint ?: ""

        itemView.findViewById<EditTextEternal>(R.id.editText).textChangedListener = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                rating?.text = s?.toString() ?: ""

                // The hint is cleared once the text is non-blank and restored when it becomes
                // blank again, for example after the field is emptied.
                if (s?.toString().isNullOrBlank()) {
                    itemView.findViewById<EditTextEternal>(R.id.editText)?.hint = rating?.hint ?: ""
                } else {
                    itemView.findViewById<EditTextEternal>(R.id.editText)?.hint = ""
                }

                rating?.let { MelvavanPrefs.setFeedback(it) }
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        }
        // Set last, after the watcher, so filling the field runs afterTextChanged and saves the
        // loaded text.
        itemView.findViewById<EditTextEternal>(R.id.editText).setText(rating?.text)
    }
}
