// Stand-in for Anko commons' `selector` (org.jetbrains.anko): Anko is deprecated and no registry
// serves it any more. Only the call form the app uses, doing the same: a list dialog.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

/** Shows a dialog listing [items]; a tap calls [onClick] with the item's index. */
fun Context.selector(title: CharSequence?, items: List<CharSequence>, onClick: (DialogInterface, Int) -> Unit) {
    AlertDialog.Builder(this)
        .setTitle(title)
        .setItems(items.toTypedArray()) { dialog, which -> onClick(dialog, which) }
        .show()
}
