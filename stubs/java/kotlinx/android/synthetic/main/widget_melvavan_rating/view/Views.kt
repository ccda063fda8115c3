// Stand-in for kotlin-android-extensions: the views of layout widget_melvavan_rating (see ../../../Synthetic.kt).
package kotlinx.android.synthetic.main.widget_melvavan_rating.view

import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import cz.melvavan.R
import kotlinx.android.synthetic.syntheticView

val View.ratingButton: Button get() = syntheticView(R.id.ratingButton)
val View.ratingBar: RatingBar get() = syntheticView(R.id.ratingBar)
val View.countTextView: TextView get() = syntheticView(R.id.countTextView)
