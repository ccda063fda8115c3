// Stand-in for kotlin-android-extensions: the views of layout widget_custom_block_image (see ../../../Synthetic.kt).
package kotlinx.android.synthetic.main.widget_custom_block_image.view

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import cz.melvavan.R
import kotlinx.android.synthetic.syntheticView

val View.photo: ImageView get() = syntheticView(R.id.photo)
val View.photoProgressBar: ProgressBar get() = syntheticView(R.id.photoProgressBar)
val View.subtitleTextView: TextView get() = syntheticView(R.id.subtitleTextView)
val View.contentLinearLayout: LinearLayout get() = syntheticView(R.id.contentLinearLayout)
