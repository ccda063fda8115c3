// Stand-in for kotlin-android-extensions: the views of layout fragment_login (see ../../Synthetic.kt).
package kotlinx.android.synthetic.main.fragment_login

import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import cz.melvavan.R
import kotlinx.android.synthetic.syntheticView

val Fragment.loginEditText: EditText get() = syntheticView(R.id.loginEditText)
val Fragment.downloadButton: Button get() = syntheticView(R.id.downloadButton)
val Fragment.progressBarFrameLayout: FrameLayout get() = syntheticView(R.id.progressBarFrameLayout)
