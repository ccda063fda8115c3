/*
 * Turns the guide's list entries into dynamic list widgets, handling quiz, default,
 * direct-attachment and business-card items itself and passing sections and every other item type
 * to the shared ListItemResolver. The list overload walks entries in sortIndex order and, for each
 * one, may add a section widget, then an item widget, then the widgets of its nested sub-list,
 * which it resolves by calling itself. The item overload picks the widget and its click action
 * from the item type, and each click action goes through the optional navigation controller or
 * starts a browser intent.
 */
package cz.melvavan

import android.app.Activity
import android.text.Html
import android.widget.ImageView
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.ListItemResolver
import cz.jalmevel.cityguide.constant.AttributeType
import cz.jalmevel.cityguide.constant.ItemType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.melvavan.widget.MelvavanW

class MelvavanListItemResolver {
    companion object {
        /**
         * Builds a flat widget list from a possibly nested entry tree; any section or item that
         * resolves to null is skipped, so the result can be shorter than the input.
         */
        fun resolve(
            listItems: List<ListItem>,
            nc: MelvavanNavigationController?,
            a: Activity? = null,
        ): List<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>> {
            val ret = mutableListOf<MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>>()
            // Only the first entry after sorting gets a big section title, e.g. for entries with
            // sortIndex 3, 1, 2, only the section of the sortIndex 1 entry is resolved with
            // bigTitle true.
            var bigTitle = true
            for (li in listItems.sortedBy { it.sortIndex }) {
                li.section?.let { s ->
                    ListItemResolver.resolve(s, li.parentSection, nc, bigTitle, a)?.let { ret.add(it) }
                }

                li.item?.let { item ->
                    resolve(item, li.parentSection, nc)?.let {
                        ret.add(it)
                    }
                }

                // The recursive call starts its own bigTitle at true, so the first section of each
                // sub-list also gets a big title, and its widgets are appended right after the
                // parent entry's own widgets.
                li.subListItems?.let {
                    ret.addAll(
                        resolve(
                            listItems = it,
                            nc = nc,
                            a = a
                        )
                    )
                }

                bigTitle = false
            }

            return ret
        }

        /**
         * Returns null when no widget can be built; the subtitle argument is used only by the
         * direct-attachment branch and by the shared fallback, while the default branch takes the
         * subtitle from the item.
         */
        fun resolve(
            item: ItemFull,
            parentSection: SectionFull?,
            nc: MelvavanNavigationController?,
            subtitle: String? = null,
        ): MyDynamicWidget<MyDynamicWidget.DynamicViewHolder>? {

            return when (item.type) {
                ItemType.QUIZZ.value -> {
                    // The quiz is parsed from the first attribute's value, whatever its type; only
                    // the first page's elements are counted for the subtitle and for the icon.
                    val quizz = MelvavanTypeConverots().quizzFromStr(item.attributes.firstOrNull()?.value)
                    val w =
                        W.listItemWidget(
                            item.title,
                            "Otázek: ${quizz?.pages?.firstOrNull()?.elements?.size}",
                            null,
                            -1
                        )

                    // The icon shows progress: with 4 elements, 0 done gives kviz_nevyplneno, 4
                    // done gives kviz_vyplneno_spravne, and 1 to 3 done give kviz_vyplneno_spatne;
                    // a quiz that fails to parse keeps the widget without an icon.
                    quizz?.pages?.firstOrNull()?.elements?.let {elements ->
                        elements.count { it.isDone }.let { i ->
                            when (i) {
                                0 -> {
                                    w.icon = Icon("assets://kviz_nevyplneno")
                                }
                                else -> {
                                    if (i == quizz.pages?.firstOrNull()?.elements?.size) {
                                        w.icon = Icon("assets://kviz_vyplneno_spravne")
                                    } else {
                                        w.icon = Icon("assets://kviz_vyplneno_spatne")
                                    }
                                }
                            }
                        }
                    }
                    w.setOnClickListener {
                        nc?.navigateToQuizzFragment(item.guid)
                    }
                    w
                }
                ItemType.DEFAULT.value -> {
                    // Items under this one section URL get the same widget and click action as the
                    // others, with their image scaled with FIT_CENTER.
                    if (parentSection?.url == "melvavan://transportni_zeme") {
                        val w =
                            MelvavanW.listItemWidgetFromPojo(
                                item,
                                parentSection,
                                Html.fromHtml(item.subtitle ?: "")?.toString()
                            ) {
                                nc?.navigateToDetail(
                                    null,
                                    item.guid,
                                    null,
                                    // icon URL of the first option of the section's type-100 control
                                    parentSection
                                        ?.controls
                                        ?.find {
                                            it.type == 100
                                        }
                                        ?.options
                                        ?.firstOrNull()
                                        ?.iconUrl
                                )
                            }
                        w.imageScaleType = ImageView.ScaleType.FIT_CENTER
                        w
                    } else {
                        MelvavanW.listItemWidgetFromPojo(
                            item,
                            parentSection,
                            Html.fromHtml(item.subtitle ?: "")?.toString()
                        ) {
                            nc?.navigateToDetail(
                                null,
                                item.guid,
                                null,
                                // icon URL of the first option of the section's type-100 control
                                parentSection
                                    ?.controls
                                    ?.find {
                                        it.type == 100
                                    }
                                    ?.options
                                    ?.firstOrNull()
                                    ?.iconUrl
                            )
                        }
                    }
                }

                ItemType.DIRECT_ATTACHMENT.value -> {
                    // Tapping opens the item's URL through an intent started from the application
                    // context; an item without a URL does nothing on tap.
                    MelvavanW.listItemWidgetFromPojo(item, parentSection, subtitle) {
                        item.url?.let {
                            appContext.startActivity(
                                IntentUtils.browseURL(
                                    it,
                                    true
                                ),
                                null
                            )
                        }
                    }
                }

                ItemType.BUSINESS_CARD.value -> {
                    // Only the first attribute of business-card type is used, and an item without
                    // one produces no widget.
                    val bc = item.attributes.find { it.type == AttributeType.BUSINESS_CARD.value }?.value
                    if (bc != null) {
                        W.businessCardWidget(bc, item, parentSection)?.also { it.allInicialsUpperCase = true }
                    } else {
                        null
                    }
                }

                else -> {
                    // Every other item type, and any unknown type value, falls through to the
                    // shared resolver.
                    ListItemResolver.resolve(
                        item = item,
                        parentSection = parentSection,
                        nc = nc,
                        subtitle = subtitle
                    )
                }
            }

        }
    }


}
