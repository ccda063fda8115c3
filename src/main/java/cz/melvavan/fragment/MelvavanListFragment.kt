package cz.melvavan.fragment

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.lifecycle.Observer
import cz.jalmevel.cityguide.ListItem
import cz.jalmevel.cityguide.constant.ControlType
import cz.jalmevel.cityguide.constant.SectionType
import cz.jalmevel.cityguide.fragment.BaseDynamicWidgetFragmentV2
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_importer.util.PreparatorUtils
import cz.jalmevel.et_kutils.DevPrefs
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.melvavan.MelvavanListItemResolver
import cz.melvavan.MelvavanNavigationController
import cz.melvavan.R
import cz.melvavan.widget.MelvavanW

/**
 * Fragment zobrazjící seznam
 *
 * Template V2
 */
class MelvavanListFragment : BaseDynamicWidgetFragmentV2() {
    /**
     * Sekce, ze které se mají načíst položky
     */
    var section: SectionBrief = SectionBrief()

    /**
     * Fragment je připraven
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Any exception while reading the arguments or setting the title is swallowed, so the
        // fragment falls back to the empty default section and still reaches the super call.
        try {
            arguments?.let {
                it.getSerializable("BUNDLE_KEY_SECTION")?.let { serializable ->
                    // Pokud argument není SectionBrief, zůstává původní sekce
                    section = serializable as? SectionBrief ?: section
                    val title = section.title ?: getString(R.string.app_name)
                    setSectionTitle(title)
                }
            }
        } catch (e: Exception) {
            // On ERROR nothing to do
        }

        // Called after the section is assigned, so base setup runs with the section from the
        // arguments already in place.
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * Fragment je připraven
     */
    override fun onViewCreated(view: View,  savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)
        // The spinner is tinted with the section colour; if there is no indeterminate drawable, no
        // tint is applied.
        progressBar.indeterminateDrawable?.setColorFilter(sectionColor, PorterDuff.Mode.SRC_IN)
    }

    /**
     * Zobrazení dat
     */
    override fun showData() {
        val sectionGuid = section.guid

        w.showLoading()

        // Zobrazení všech položek v rámci sekce
        viewModel.section2Guid.postValue(sectionGuid)
        viewModel.sections2.observe(this, Observer { sections ->
            val listItems = ArrayList<ListItem>()

            // If the emitted list does not contain this section, the observer returns early and
            // the loading state stays visible until a later emission includes it.
            val selectedCategory: SectionFull? = sections.firstOrNull { it.guid == sectionGuid }
            if(selectedCategory==null) {
                return@Observer
            }

            // Top Image
            val topImagePath: String? = selectedCategory.controls.firstOrNull {
                // Only the first TOP_IMAGE control is used, and only its first option's path.
                it.type != null && it.type == ControlType.TOP_IMAGE.value
            }?.options?.firstOrNull()?.path?.value

            selectedCategory.items.forEach {
                listItems.add(ListItem(it, selectedCategory))
            }

            // Add category sub category
            sections.filter {
                // Direct children are the sections whose sectionSection equals this section's
                // guid.
                it.sectionSection != null && it.sectionSection == sectionGuid
            }.forEach {
                // Podsekce
                var innerSectionSections: ArrayList<ListItem>? = null
                // Podsekce typu HEADER
                if(it.type != null && it.type == SectionType.HEADER.value) {
                    // Podsekce typu HEADER
                    innerSectionSections = ArrayList()

                    // Add category sub category
                    sections.filter { sf ->
                        sf.sectionSection != null && sf.sectionSection == it.guid
                    }.forEach { sf ->
                        // Kontrola, zda sekce typu HEADER nebude nastavena v podsekci sekce typu HEADER
                        if(sf.type != null && sf.type == SectionType.HEADER.value) {
                            // A HEADER section inside a HEADER child is never added; dev and debug
                            // builds throw here instead.
                            if (DevPrefs.isDevOrDebug()) // Pokud je system v DEV nebo DEBUG modu, tak vyhodíme chybový feedback
                                throw IllegalStateException("SectionType.HEADER cannot nest another SectionType.HEADER")
                        } else
                            innerSectionSections.add(ListItem(sf, it))
                    }

                    // Add all sub sub items
                    innerSectionSections.addAll(
                        it.items.map { sf -> ListItem(sf, it) }
                    )
                }

                // Non-HEADER children get a null inner list. HEADER children carry their
                // grandchild sections first, followed by their own items.
                listItems.add(ListItem(it, innerSectionSections, selectedCategory))
            }

            // ---------------------------------------------------------------------------------------------
            // Dynamické widgety
            val list = MyDynamicWidgetListModel()

            // The top image is shown only if the path resolves to a local file. It spans the full
            // width, with no padding and a height of 200dp.
            topImagePath?.let { path ->
                PreparatorUtils.getLocalFilePath(path)?.let { localPath ->
                    list.add(W.imageWidget().apply {
                        url = localPath
                        paddingBottomPx = 0
                        paddingLeftPx = 0
                        paddingRightPx = 0
                        paddingTopPx = 0
                        heightPx = getDp(200)
                    })
                }
            }

            // This cast throws a ClassCastException if the navigator is any other type.
            val navController = navigator as MelvavanNavigationController

            // Přidání
            MelvavanListItemResolver.resolve(
                listItems,
                navController,
                activity
            ).forEach {
                list.add(it)
                // Every resolved item is followed by a separator, so each item adds two entries to
                // the list.
                list.add(MelvavanW.separatorWidget())
            }

            // Pokud jsou sjednocené možné položky, tak musíme přidat i globální náhled
            if(arguments?.getBoolean(BUNDLE_GROUP_ALL_TO_ONE) == true) {
                // Entries without an item map to -1L, so the id list keeps the same length and
                // order as listItems.
                val itemGuids = ArrayList(listItems.map { it.item?.guid ?: -1L })
                list.add(
                    W.listItemWidget(
                        title = "Celý program zájezdu",
                        detail = "",
                        listener = null
                    ).apply {
                        hideLeftIcon = true
                        onClickListener = View.OnClickListener {
                            (this@MelvavanListFragment.navigator as? MelvavanNavigationController)?.navigateToDetailItems(itemGuids)
                        }
                    }
                )
                list.add(MelvavanW.separatorWidget())
            }

            // A lone top image gives a size of 1 and still shows the empty text. One resolved item
            // gives a size of 2 (item plus separator) and hides it.
            if(list.size<2)
                list.add(W.baseTextWidget("Zde se prozatím nenachází žádné položky."))

            // Refresh adapteru s widgety
            w.adapter?.updateData(list)

            w.hideLoading()
        })
    }

    /**
     * Fragment se destroy
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Group items to one detail
         */
        const val BUNDLE_GROUP_ALL_TO_ONE = "BUNDLE_GROUP_ALL_TO_ONE"

        /**
         * Get new instance of MelvavanListFragment
         * @param groupAllToOne Group all items to one page (listItem package)
         */
        fun newInstance(swc: SectionBrief?, groupAllToOne: Boolean = false) = MelvavanListFragment().apply {
            // These keys must match the ones read in onActivityCreated and showData.
            arguments = Bundle().apply {
                putSerializable("BUNDLE_KEY_SECTION", swc)
                putBoolean(BUNDLE_GROUP_ALL_TO_ONE, groupAllToOne)
            }
        }
    }
}
