/*
 * Creates the app's standard list widgets, each a new instance configured inside apply, so calls
 * share no state. Sizes go through dp and are therefore pixels for the device density. Colours and
 * strings are read through appContext, which must be set before any of these functions runs. The
 * detail-screen functions fix paddings and heights so that headers, images and buttons line up,
 * while the plain ones return widgets with no styling for callers to set up.
 */
package cz.jalmevel.cityguide.widget

import android.graphics.Typeface
import android.view.View
import android.widget.ImageView
import androidx.annotation.StringRes
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import org.json.JSONException
import org.json.JSONObject

/**
 * Factory of the framework's widgets with their default look.
 */
object W {

    /**
     * One dp hairline between rows, indented 16dp on both sides.
     */
    fun separatorWidget(): SpaceWidget = SpaceWidget().apply {
        setBackgroundColor(appContext.getETColor(R.color.separatorColor))
        heightPx = 1.dp
        marginLeftPx = 16.dp
        marginRightPx = 16.dp
    }

    fun basicButtonWidget(): BasicButtonWidget = BasicButtonWidget()

    /**
     * Contact card of a business-card attribute, a JSON object with "name", "position", "phone" and
     * "email"; the item's title stands in for a missing name. Null when [bc] is not such JSON.
     */
    @Suppress("UNUSED_PARAMETER")
    fun businessCardWidget(bc: String, item: ItemFull, parentSection: SectionFull?): BusinessCardWidget? {
        // Any text that is not a JSON object, such as an array or plain words, throws here and
        // yields null.
        val json = try {
            JSONObject(bc)
        } catch (e: JSONException) {
            return null
        }
        // optString gives an empty string for a missing key, and blank values are turned into null
        // as well, so {"phone": " "} gives no phone.
        fun text(key: String) = json.optString(key).takeIf { it.isNotBlank() }
        // The name falls back to the item's title, and with neither no card is made. For
        // {"position": "Head"} and the title "Office", the card is named "Office" and only its
        // position is set.
        val name = text("name") ?: item.title ?: return null
        return BusinessCardWidget(name, text("position"), text("phone"), text("email"))
    }

    /**
     * Button of the detail screen, its icon and label in the section [color].
     */
    fun detailButtonWidget(label: String, icon: String, color: Int, onClick: () -> Unit): BasicButtonWidget =
        BasicButtonWidget().apply {
            iconUrl = icon
            // this. is needed because the parameter shadows the widget's own color property.
            this.color = color
            setTitle(label)
            // The click is wrapped so that the caller's lambda receives no View argument.
            setOnClickListener { onClick() }
        }

    fun detailHeaderWidget(text: String): TextWidget = TextWidget().apply {
        this.text = text
        typeface = Typeface.BOLD
        textSize = 14f.dp
        paddingTopPx = 16.dp
        paddingBottomPx = 8.dp
    }

    /**
     * Same styling as the String version, with the text looked up in appContext's resources.
     */
    fun detailHeaderWidget(@StringRes res: Int): TextWidget = detailHeaderWidget(appContext.getString(res))

    /**
     * The picture at the top of a detail, 250dp high, without paddings.
     */
    fun detailImageWidget(url: String, scaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP): ImageWidget =
        ImageWidget().apply {
            this.url = url
            this.scaleType = scaleType
            heightPx = 250.dp
            paddingTopPx = 0
            paddingBottomPx = 0
            paddingLeftPx = 0
            paddingRightPx = 0
        }

    fun imageWidget(): ImageWidget = ImageWidget()

    @Suppress("UNUSED_PARAMETER")
    fun listItemWidget(title: String?, subtitle: String?, parentSection: SectionBrief?, itemUid: Long = -1): ListItemWidgetV2 =
        ListItemWidgetV2(title, subtitle, itemUid)

    /**
     * The listener comes first, so a positional three-argument call means the overload above.
     */
    fun listItemWidget(listener: View.OnClickListener?, title: String?, detail: String?): ListItemWidget =
        ListItemWidget(title, detail).apply { onClickListener = listener }

    fun ratingEditWidget(): RatingEditWidget = RatingEditWidget()

    fun baseTextWidget(text: String): TextWidget = TextWidget().apply { this.text = text }

    fun slideWidget(items: ArrayList<SlideWidget.SliderItem>): SlideWidget = SlideWidget(items)
}
