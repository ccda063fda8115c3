/*
 * A list row for a section or an item; its fields are set before binding. It keeps the holder of
 * its latest bind, so changeIconTo can redraw the icon without a new bind. A click first records
 * the entry in CityguidePrefsCache and then runs the listener, which is how IconStateType later
 * finds the entry read.
 */
package cz.jalmevel.cityguide.widget

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.utils.CityguidePrefsCache
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder

/**
 * List row of a section or an item: left icon, title, subtitle, a bubble for news and a thumbnail.
 * The click listener is a Kotlin function, unlike the View.OnClickListener of the other widgets.
 * A click marks the entry [itemUid] (-1: none) as opened, so its icon comes up opened next time.
 */
class ListItemWidgetV2(val title: String?, val subtitle: String?, val itemUid: Long) : MyDynamicWidget<DynamicViewHolder>() {

    var icon: Icon? = null
    var thumbnailUrl: String? = null
    /**
     * The downloaded copy of the thumbnail, when there is one.
     */
    val thumbnailPath: String? get() = PreparatorUtils.getLocalFilePath(thumbnailUrl)
    /**
     * When null, bind leaves the row unclickable.
     */
    var onClickListener: ((View) -> Unit)? = null
    var hideLeftIcon = false
    var showBubble = false
    var imageScaleType: ImageView.ScaleType? = null

    /**
     * Set on every bind; changeIconTo draws into it.
     */
    private var lastHolder: DynamicViewHolder? = null

    /**
     * The onClickListener property already generates this JVM setter signature, so the function
     * needs a different JVM name.
     */
    @JvmName("setOnClickListenerFn")
    fun setOnClickListener(listener: ((View) -> Unit)?) {
        onClickListener = listener
    }

    /**
     * Swaps the icon at once, also in the row already on screen.
     */
    fun changeIconTo(icon: Icon) {
        this.icon = icon
        // Before the first bind there is no holder, so only the field changes, and the icon
        // appears at the next bind.
        lastHolder?.let { bindIcon(it) }
    }

    override fun getViewLayoutId(): Int = R.layout.widget_list_item

    override fun bind(holder: DynamicViewHolder) {
        lastHolder = holder
        val v = holder.itemView
        v.findViewById<TextView>(R.id.titleTextView)?.text = title
        v.findViewById<TextView>(R.id.subtitleTextView)?.apply {
            text = subtitle
            visibility = if (subtitle.isNullOrBlank()) View.GONE else View.VISIBLE
        }
        bindIcon(holder)
        v.findViewById<View>(R.id.bubbleTextView)?.visibility = if (showBubble) View.VISIBLE else View.GONE
        v.findViewById<ImageView>(R.id.thumbnailImageView)?.apply {
            // The downloaded file is used in preference to the url; with neither, the thumbnail
            // view is hidden.
            val thumbnail = thumbnailPath ?: thumbnailUrl
            visibility = if (thumbnail.isNullOrBlank()) View.GONE else View.VISIBLE
            imageScaleType?.let { scaleType = it }
            if (!thumbnail.isNullOrBlank()) Icon(thumbnail).loadInto(this)
        }
        val listener = onClickListener
        v.setOnClickListener(if (listener != null) View.OnClickListener {
            // The read mark is written before the listener runs, so whatever the listener opens
            // already sees the entry as read. An itemUid of -1 skips the mark.
            if (itemUid != -1L) CityguidePrefsCache.markRead(itemUid)
            listener(it)
        } else null)
        // setOnClickListener makes a view clickable but clearing it does not undo that, so
        // clickability is set explicitly.
        v.isClickable = listener != null
    }

    private fun bindIcon(holder: DynamicViewHolder) {
        holder.itemView.findViewById<ImageView>(R.id.iconImageView)?.apply {
            visibility = if (hideLeftIcon) View.GONE else View.VISIBLE
            // With no icon, the drawable is cleared so an earlier picture does not remain.
            icon?.loadInto(this) ?: setImageDrawable(null)
        }
    }
}
