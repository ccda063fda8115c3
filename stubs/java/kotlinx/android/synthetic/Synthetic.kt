// Stand-in for the kotlin-android-extensions compiler plugin (kotlinx.android.synthetic). The served
// plugin (org.jetbrains.kotlin:kotlin-android-extensions:1.9.24) is built against the shaded compiler of
// kotlin-compiler-embeddable and fails to load in kotlin-maven-plugin's compiler (AbstractMethodError on
// ComponentRegistrar.registerProjectComponents), so the accessors the app imports are written here. They
// look the views up as the plugin does: findViewById on the fragment's view or on the given view. Like the
// plugin's platform-typed views, a missing view reads as null (the generic cast below is unchecked).
package kotlinx.android.synthetic

import android.view.View
import androidx.fragment.app.Fragment

/**
 * Looks the view up again on every access, whereas the plugin caches the views it finds on a
 * fragment.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Fragment.syntheticView(id: Int): T = view?.findViewById<View>(id) as T

@Suppress("UNCHECKED_CAST")
fun <T> View.syntheticView(id: Int): T = findViewById<View>(id) as T
