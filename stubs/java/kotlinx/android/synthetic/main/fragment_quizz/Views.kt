// Stand-in for kotlin-android-extensions: the views of layout fragment_quizz (see ../../Synthetic.kt).
package kotlinx.android.synthetic.main.fragment_quizz

import androidx.fragment.app.Fragment
import cz.jalmevel.et_kutils.view.SwipeLockableViewPager
import cz.melvavan.R
import kotlinx.android.synthetic.syntheticView

val Fragment.viewPager: SwipeLockableViewPager get() = syntheticView(R.id.viewPager)
