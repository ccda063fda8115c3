/*
 * Base for list items made of a title row and a content frame that the title row opens and closes.
 * createViewHolder lets a subclass fill contentFrameLayout once per holder. bind paints the title
 * row and content visibility from expanded, then installs a click listener that flips expanded and
 * animates the frame. The flag lives on the widget rather than the view, so it survives rebinding,
 * and the colour and arrow updates appear both in bind and in the listener, so both copies must be
 * changed together.
 */
package cz.melvavan.widget

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import cz.jalmevel.et_kutils.collapse
import cz.jalmevel.et_kutils.expand
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import cz.melvavan.R

abstract class ExpandableWidget : MyNoIdDynamicWidget<DynamicViewHolder>() {

    open var title: String? = null
    /**
     * Starts false, so the first bind shows the content frame as GONE unless the caller sets this
     * first.
     */
    var expanded = false
    override val viewLayoutId = R.layout.widget_expandable_layout

    override fun createViewHolder(itemView: View): DynamicViewHolder {
        val viewHolder = super.createViewHolder(itemView)

        // Runs after super.createViewHolder so the subclass can find contentFrameLayout in
        // itemView; it runs once per holder, while bind runs on every rebind.
        inflateContent(itemView)

        return viewHolder
    }

    /**
     * Implementations add their views to contentFrameLayout; an empty body is allowed when content
     * is built in bind instead.
     */
    abstract fun inflateContent(view: View)

    override fun bind(holder: DynamicViewHolder) {

        val itemView = holder.itemView

        itemView.findViewById<TextView>(R.id.titleTextView).text = title

        // bind sets visibility at once with no animation; only the click listener below uses the
        // animated expand and collapse helpers.
        if (expanded) {
            itemView.findViewById<TextView>(R.id.titleTextView)?.setBackgroundColor(getAppContext().getETColor(R.color.expandedBackground))
            itemView.findViewById<LinearLayout>(R.id.titleLinearLayout)?.setBackgroundColor(getAppContext().getETColor(R.color.expandedBackground))

            itemView.findViewById<AppCompatImageView>(R.id.arrowAppCompactImageView).setImageDrawable(getAppContext().getETDrawable(R.drawable.ic_arrow_up))
            itemView.findViewById<FrameLayout>(R.id.contentFrameLayout).visibility = View.VISIBLE
        } else {
            itemView.findViewById<TextView>(R.id.titleTextView)?.setBackgroundColor(getAppContext().getETColor(R.color.white))
            itemView.findViewById<LinearLayout>(R.id.titleLinearLayout)?.setBackgroundColor(getAppContext().getETColor(R.color.white))

            itemView.findViewById<AppCompatImageView>(R.id.arrowAppCompactImageView).setImageDrawable(getAppContext().getETDrawable(R.drawable.ic_arrow_down))
            itemView.findViewById<FrameLayout>(R.id.contentFrameLayout).visibility = View.GONE
        }

        // A new listener replaces the old one on every bind; it reads and flips this widget's
        // expanded, not state kept on the view.
        itemView.findViewById<LinearLayout>(R.id.titleLinearLayout).setOnClickListener {
            expanded = !expanded
            if (expanded) {
                itemView.findViewById<TextView>(R.id.titleTextView)?.setBackgroundColor(getAppContext().getETColor(R.color.expandedBackground))
                itemView.findViewById<LinearLayout>(R.id.titleLinearLayout)?.setBackgroundColor(getAppContext().getETColor(R.color.expandedBackground))

                itemView.findViewById<AppCompatImageView>(R.id.arrowAppCompactImageView).setImageDrawable(getAppContext().getETDrawable(R.drawable.ic_arrow_up))
                itemView.findViewById<FrameLayout>(R.id.contentFrameLayout).expand(0)
            } else {
                itemView.findViewById<TextView>(R.id.titleTextView)?.setBackgroundColor(getAppContext().getETColor(R.color.white))
                itemView.findViewById<LinearLayout>(R.id.titleLinearLayout)?.setBackgroundColor(getAppContext().getETColor(R.color.white))

                itemView.findViewById<AppCompatImageView>(R.id.arrowAppCompactImageView).setImageDrawable(getAppContext().getETDrawable(R.drawable.ic_arrow_down))
                itemView.findViewById<FrameLayout>(R.id.contentFrameLayout).collapse(0)
            }
        }
    }

    var isInflated = false
}
