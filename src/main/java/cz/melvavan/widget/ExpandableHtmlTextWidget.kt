/*
 * Shows a block of text inside the collapsible frame that ExpandableWidget provides, rendered
 * either as HTML with link handling or as plain text. When the view holder is created,
 * inflateContent adds the text layout to contentFrameLayout. bindDefault then sets the text
 * colour, and bind applies the styling fields, picks the rendering path and wires clicks on
 * contentLinearLayout. A null optional field sets nothing, so the view keeps whatever an earlier
 * bind gave it, such as the background, line spacing, typeface, font or link colour.
 */
package cz.melvavan.widget

import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.res.ResourcesCompat
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.TextWidgetUtils
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.melvavan.R
import org.sufficientlysecure.htmltextview.HtmlTextView

class ExpandableHtmlTextWidget : ExpandableWidget() {

    var gravity: Int = Gravity.LEFT

    var text = ""
    var textColorRes: Int? = null
    var linkColor: Int? = null
    var backgroundColorRes: Int? = null
    /**
     * bind applies this with COMPLEX_UNIT_PX, so whatever getDp returns is used as raw pixels with
     * no further scaling.
     */
    var textSizePx = getDp(14f)
    /**
     * Only passed to TextWidgetUtils.linkifyTextViewEmails in the HTML path; plain text never uses
     * it.
     */
    var toolbarColor = Color.WHITE
    var linespacingMultiplier: Float? = null
    /**
     * Style value passed as the second argument of setTypeface, applied to the view's current
     * typeface; fontRes is applied after it in bind.
     */
    var typeface: Int? = null
    var fontRes: Int? = null
    var forceHtml = false
    /**
     * Handed unchanged to linkifyTextViewEmails, so it only takes effect when bind chooses the
     * HTML path.
     */
    var onLinkClick: ((link: String, index: Int) -> Boolean)? = null

    override fun inflateContent(view: View) {
        val inflater = view.context
            .getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Passing contentFrameLayout as the root with no attach flag attaches the inflated layout
        // to it; ExpandableWidget calls this once per view holder, not on each bind.
        inflater.inflate(R.layout.widget_expandable_html_text, view.findViewById<FrameLayout>(R.id.contentFrameLayout))
    }

    override fun bindDefault(holder: DynamicViewHolder) {
        super.bindDefault(holder)

        val itemView = holder.itemView

        // The colour resource falls back to Defaults.textColor and is resolved through the
        // application context rather than the view's own context.
        itemView.findViewById<HtmlTextView>(R.id.textView).setTextColor(
            AppCompatResources.getColorStateList(
                itemView.context.applicationContext,
                textColorRes ?: Defaults.textColor
            )
        )

    }

    override fun bind(holder: DynamicViewHolder) {
        super.bind(holder)

        val itemView = holder.itemView

        if (backgroundColorRes != null) {
            itemView.setBackgroundColor(getAppContext().getETColor(backgroundColorRes!!))
        }

        itemView.findViewById<HtmlTextView>(R.id.textView).gravity = gravity
        // The OpenType feature tag requests lining figures from fonts that support it.
        itemView.findViewById<HtmlTextView>(R.id.textView).fontFeatureSettings = "lnum"
        itemView.findViewById<HtmlTextView>(R.id.textView).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)

        // Treat the text as HTML when forced or when it contains markup or entities
        if (text.isNotEmpty() &&
            (forceHtml ||
                    ((text.contains("<") && text.contains(">")) ||
                            (text.contains("&lt;") && text.contains("&gt;")) ||
                            text.contains("&nbsp;")))
        ) {
            // Examples: "a < b > c" takes this path because it holds both angle brackets, and
            // empty text never does, even when forceHtml is set; "5 &amp; 6" has none of the
            // tested entities, so it is shown as plain text with the entity left as typed.
            TextWidgetUtils.linkifyTextViewEmails(
                itemView.findViewById<HtmlTextView>(R.id.textView),
                text,
                toolbarColor,
                onLinkClick
            )
        } else {
            // Plain path: the string is set directly, with no parsing and no link handling.
            itemView.findViewById<HtmlTextView>(R.id.textView).text = text
        }

        if (linespacingMultiplier != null)
            // Zero extra spacing, so only the multiplier changes line height, for example 1.5
            // gives one and a half line heights.
            itemView.findViewById<HtmlTextView>(R.id.textView).setLineSpacing(0f, linespacingMultiplier!!)
        if (typeface != null)
            itemView.findViewById<HtmlTextView>(R.id.textView).setTypeface(
                itemView.findViewById<HtmlTextView>(R.id.textView).typeface,
                typeface!!
            )
        if (fontRes != null)
            itemView.findViewById<HtmlTextView>(R.id.textView).typeface =
                ResourcesCompat.getFont(itemView.context, fontRes!!)

        if (linkColor != null) {
            itemView.findViewById<HtmlTextView>(R.id.textView).setLinkTextColor(linkColor!!)
        }

        // Both the clickable flag and the listener are reset when there is no listener, so a
        // reused view does not keep an earlier item's click handler.
        if (onClickListener != null) {
            itemView.findViewById<LinearLayout>(R.id.contentLinearLayout).isClickable = true
            itemView.findViewById<LinearLayout>(R.id.contentLinearLayout).setOnClickListener(onClickListener)
        } else {
            itemView.findViewById<LinearLayout>(R.id.contentLinearLayout).isClickable = false
            itemView.findViewById<LinearLayout>(R.id.contentLinearLayout).setOnClickListener(null)
        }
    }
}
