/*
 * Lets a widget carry one optional click listener for its whole row. The Kotlin property and the
 * explicit get/set functions share one backing field. bindDefault runs the base binding first,
 * then puts that listener on the row's itemView. The row is clickable only while a listener is
 * set, and on API 23+ it gets the theme's touch ripple as foreground.
 */
package cz.jalmevel.et_kutils.widgetBase.widgets

import android.os.Build
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat

/** A widget with a click listener on its whole row (with the touch ripple). */
abstract class MyNoIdDynamicWidget<VH : MyDynamicWidget.DynamicViewHolder> : MyDynamicWidget<VH>() {

    // Assigned as a View.OnClickListener, or given as a lambda / null to setOnClickListener.
    @get:JvmName("getOnClickListenerProp")
    @set:JvmName("setOnClickListenerProp")
    var onClickListener: View.OnClickListener? = null

    /**
     * The property accessors are renamed with JvmName so this function and getOnClickListener can
     * keep their own JVM names without a signature clash.
     */
    fun setOnClickListener(listener: View.OnClickListener?) {
        onClickListener = listener
    }

    fun getOnClickListener(): View.OnClickListener? = onClickListener

    override fun bindDefault(holder: VH) {
        super.bindDefault(holder)
        val listener = onClickListener
        holder.itemView.setOnClickListener(listener)
        // Turns clicking back off when the listener is null, because setOnClickListener with a
        // non-null listener makes the view clickable.
        holder.itemView.isClickable = listener != null
        // View.setForeground exists from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A null listener clears the foreground, so a recycled row drops the ripple it got
            // from an earlier binding.
            holder.itemView.foreground = if (listener == null) null else {
                val value = TypedValue()
                holder.itemView.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)
                // The theme attribute is resolved with resolveRefs true, so resourceId points at
                // the actual drawable resource.
                ContextCompat.getDrawable(holder.itemView.context, value.resourceId)
            }
        }
    }
}
