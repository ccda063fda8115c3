/*
 * An AppCompatEditText whose textChangedListener property keeps at most one watcher registered
 * through it at a time.
 */
package cz.jalmevel.et_kutils.view

import android.content.Context
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/** An EditText with one replaceable watcher, so a view bound again does not stack watchers. */
class EditTextEternal @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatEditText(context, attrs) {

    var textChangedListener: TextWatcher? = null
        set(value) {
            // The previous watcher is removed first, so assigning replaces rather than adds, and
            // assigning null just removes it. Watchers added directly with addTextChangedListener
            // are untouched.
            field?.let { removeTextChangedListener(it) }
            field = value
            value?.let { addTextChangedListener(it) }
        }
}
