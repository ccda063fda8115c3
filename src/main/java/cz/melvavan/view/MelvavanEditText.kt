package cz.melvavan.view

import android.content.Context
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import java.util.ArrayList

/**
 * Extension to the EditText that tracks all the TextWatcher
 * implementations set to it.
 *
 */
class MelvavanEditText : AppCompatEditText {

    /**
     * Mirrors every watcher registered through this view so they can all be removed later.
     * TextView keeps its own list private.
     */
    private var mListeners = ArrayList<TextWatcher>()

    @JvmOverloads
    constructor(ctx: Context) : super(ctx)

    @JvmOverloads
    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs)

    @JvmOverloads
    constructor(ctx: Context, attrs: AttributeSet, defStyle: Int) : super(ctx, attrs, defStyle)

    /**
     * Override to save the TextWatcher in the mListeners array.
     */
    override fun addTextChangedListener(watcher: TextWatcher) {
        mListeners = mListeners ?: ArrayList<TextWatcher>()
        mListeners.add(watcher)
        super.addTextChangedListener(watcher)
    }

    /**
     * Dropping it here too keeps clearTextChangedListeners from removing a watcher that is already
     * gone. Only one occurrence is removed if it was added twice.
     */
    override fun removeTextChangedListener(watcher: TextWatcher) {
        mListeners.remove(watcher)
        super.removeTextChangedListener(watcher)
    }

    /**
     * Clears the current TextWatcher's before registering the new TextWatcher
     *
     * @param watcher new TextWatcher
     */
    fun setTextChangedListener(watcher: TextWatcher?) {
        // Clear the text watcher change listeners that are currently listening
        clearTextChangedListeners()
        // Append a new listener to this EditText
        if (watcher != null) {
            // Goes through the override so the new watcher is tracked.
            addTextChangedListener(watcher)
        }
    }

    /**
     * Removes all TextWatchers that has been previously set to *this*
     */
    fun clearTextChangedListeners() {
        for (watcher in mListeners) {
            // Calls super rather than the override, so mListeners is not modified while it is
            // being iterated, which would throw ConcurrentModificationException.
            super.removeTextChangedListener(watcher)
        }
        mListeners.clear()
    }
}
