/*
 * A row for choosing a star rating, with an optional text field. The picked value is kept in
 * rating, so it outlives rebinding; null until the user picks stars.
 */
package cz.jalmevel.cityguide.widget

import android.view.View
import android.widget.RatingBar
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * Stars to pick a rating (null until one is picked), with an optional text input.
 */
class RatingEditWidget : MyNoIdDynamicWidget<DynamicViewHolder>() {

    var showTextInput = true
    var rating: Float? = null

    override fun getViewLayoutId(): Int = R.layout.widget_rating_edit

    override fun bind(holder: DynamicViewHolder) {
        val v = holder.itemView
        v.findViewById<RatingBar>(R.id.ratingBar)?.apply {
            // The old listener is detached before the bar is set from code. Otherwise setting 0
            // for a null rating would fire it and turn null into 0.
            onRatingBarChangeListener = null
            rating = this@RatingEditWidget.rating ?: 0f
            // Stars picked by the user are stored straight into the widget's rating.
            setOnRatingBarChangeListener { _, value, _ -> this@RatingEditWidget.rating = value }
        }
        // Shown by default, since showTextInput starts true.
        v.findViewById<View>(R.id.editText)?.visibility = if (showTextInput) View.VISIBLE else View.GONE
    }
}
