/*
 * Builds the styled widgets used on this app's screens, each on top of the shared W factory or
 * TextWidget with fixed colours, sizes and paddings. The two list-item builders turn a section or
 * an item into a ListItemWidgetV2. They pick the icon state through IconStateType and prefer a
 * thumbnail path over a thumbnail URL. The item builder also swaps an openable icon to its open
 * state when clicked and shows a bubble for items released after the parent section was last read.
 */
package cz.melvavan.widget

import android.graphics.Typeface
import android.text.Html

import androidx.fragment.app.Fragment

import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.utils.CityguidePrefsCache
import cz.jalmevel.cityguide.utils.IconStateType
import cz.jalmevel.cityguide.utils.TextMaker
import cz.jalmevel.cityguide.widget.ListItemWidgetV2
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import cz.melvavan.R
import cz.melvavan.model.TourRating

object MelvavanW {

    /**
     * A 1dp line in separatorColor that spans the full width, because both side margins are set to
     * zero.
     */
    fun separatorWidget(): SpaceWidget {
        return W.separatorWidget().apply {
            setBackgroundColor(appContext.getETColor(R.color.separatorColor))
            heightPx = 1.dp
            marginLeftPx = 0
            marginRightPx = 0
        }
    }

    /**
     * Unlike separatorWidget, this keeps the side margins that W.separatorWidget() gives it.
     */
    fun blueSeparatorWidget(): SpaceWidget {
        return W.separatorWidget().apply {
            setBackgroundColor(appContext.getETColor(R.color.colorAccent))
            heightPx = 1.dp
        }
    }

    fun guizzTitleTextWidget(text: String): TextWidget {
        return TextWidget().apply {
            this.text = text
            textSize = 22f.dp
            textColor = appContext.getETColor(R.color.colorPrimaryDark)
            paddingBottomPx = 0
        }
    }

    fun guizzSubtitleTextWidget(text: String): TextWidget {
        return TextWidget().apply {
            this.text = text
            textSize = 16f.dp
            textColor = appContext.getETColor(R.color.black)
        }
    }

    /**
     * Same size and colour as guizzTitleTextWidget, but with 4dp of bottom padding instead of
     * none.
     */
    fun titleWidget(text: String): TextWidget {
        return TextWidget().apply {
            this.text = text
            textSize = 22f.dp
            textColor = appContext.getETColor(R.color.colorPrimaryDark)
            paddingBottomPx = 4.dp
        }
    }

    fun textWidget(text: String): TextWidget {
        return TextWidget().apply {
            this.text = text
            textColor = appContext.getETColor(R.color.black)
        }
    }

    fun headerWidget(text: String): TextWidget {
        return TextWidget().apply {
            // The text is upper-cased with the device's default locale before it is shown.
            this.text = text.toUpperCase()
            textSize = 16f.dp
            typeface = Typeface.BOLD
            textColor = appContext.getETColor(R.color.colorAccent)
            paddingBottomPx = 4.dp
        }
    }

    fun listItemWidgetFromSection(section: SectionBrief, parentSection: SectionBrief?, onClick: () -> Unit): ListItemWidgetV2 {
        return W.listItemWidget(
                title = section.title,
                subtitle = Html.fromHtml(section.subtitle.orEmpty()).toString().replace("\n", ""),
                parentSection = parentSection,
                itemUid = section.guid).apply {
            icon = Icon(
                    url = section.iconUrl,
                    state = if (IconStateType.openable2(section.iconUrl)) IconStateType.getStateForItem(section.guid)
                    else IconStateType.DEFAULT,
                    color = null
            )
            // A thumbnail path with a value wins; otherwise the thumbnail URL is used, which may
            // be null.
            thumbnailUrl = section.thumbnailPath?.value ?: section.thumbnailUrl
            onClickListener = { _ ->
                onClick()
            }
        }
    }

    fun listItemWidgetFromPojo(item: ItemFull, parentSection: SectionFull?, subtitle: String? = null, onClick: () -> Unit): ListItemWidgetV2 {
        return W.listItemWidget(
                title = item.title,
                subtitle = subtitle ?: TextMaker.subtitle(item),
                parentSection = parentSection,
                itemUid = item.guid).apply {

            // Items with no icon URL hide the left icon slot instead of showing an empty icon.
            if (item.iconUrl.isNullOrEmpty().not()) {
                icon = Icon(
                        url = item.iconUrl,
                        state = if (IconStateType.openable2(item.iconUrl)) IconStateType.getStateForItem(item.guid) else IconStateType.DEFAULT,
                        color = null
                )
            } else {
                hideLeftIcon = true
            }

            thumbnailUrl = item.thumbnailPath?.value ?: item.thumbnailUrl

            onClickListener = {
                //icon
                if (thumbnailUrl.isNullOrBlank() && thumbnailPath.isNullOrBlank()) {

                    if (IconStateType.openable2(item.iconUrl)) {
                        changeIconTo(Icon(
                                url = item.iconUrl,
                                color = appContext.getETColor(R.color.listItemIconTintColor),
                                state = IconStateType.OPEN))
                    }
                }

                //section click
                onClick()
            }

            // The bubble needs three things: the parent has a BUBBLE_COUNT control, the item has a
            // release date, and the section was last read before that date. For example, if the
            // section was read on the 1st and the item was released on the 3rd, the bubble shows.
            // A null parent gives false through the == true check.
            showBubble = parentSection?.controls?.any { it.type == ControlType.BUBBLE_COUNT.value } == true
                    && item.releaseDate != null && CityguidePrefsCache.sectionReadAt(parentSection.guid).before(item.releaseDate)
        }
    }

    fun photoWidget(parentFragment: Fragment): PhotoWidget {
        return PhotoWidget(parentFragment)
    }

    /**
     * The given TourRating goes to a new FeedbackWidget, which gets 32dp of bottom padding.
     */
    fun feedbackWidget(rating: TourRating): FeedbackWidget {
        return FeedbackWidget().apply {
            this.rating = rating
            paddingBottomPx = 32.dp
        }
    }
}
