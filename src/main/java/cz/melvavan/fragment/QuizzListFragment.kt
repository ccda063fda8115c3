/*
 * Shows one section's quizzes as a clickable widget list. The section comes from the arguments and
 * is parsed before super.onActivityCreated runs. showData posts the section guid to the shared
 * view model and rebuilds the list every time the observed sections change. Each row's subtitle
 * and icon depend on the first element type on the first page of its parsed quiz, and its progress
 * is read from MelvavanPrefs. Clicking a row passes the item guid to the navigator when that
 * navigator is a MelvavanNavigationController.
 */
package cz.melvavan.fragment

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import cz.jalmevel.cityguide.Icon
import cz.jalmevel.cityguide.fragment.BaseDynamicWidgetFragmentV2
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.widget.W
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.melvavan.MelvavanNavigationController
import cz.melvavan.MelvavanPrefs
import cz.melvavan.MelvavanTypeConverots
import cz.melvavan.R
import cz.melvavan.model.QuizzType
import cz.melvavan.widget.MelvavanW

class QuizzListFragment: BaseDynamicWidgetFragmentV2() {

	override var sectionTitle: String = ""
		get() = field
	/**
	 * Replaced from the arguments. Its guid picks the section that showData looks for.
	 */
	var section: SectionBrief = SectionBrief()
	/**
	 * Holds the inflated legend. A non-null value means the legend was already added.
	 */
	var legendaLayout: LinearLayout? = null

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		// parse arguments
		try {
			// If the stored value is not a SectionBrief, the empty default stays and its title is
			// still used, falling back to app_name when null. Any exception is printed and the
			// defaults are kept.
			arguments?.let { args ->
				(args.getSerializable("BUNDLE_KEY_SECTION"))?.let { section ->
					this.section = if (section is SectionBrief) section else this.section
					this.sectionTitle = this.section.title ?: getString(R.string.app_name)
				}
			}
		} catch (e: Exception) {
			println(e)
		}
		super.onActivityCreated(savedInstanceState)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// set loading color
		view.findViewById<ProgressBar>(R.id.progressBar).indeterminateDrawable?.setColorFilter(sectionColor, PorterDuff.Mode.SRC_IN)
	}

	override fun showData() {
		val sectionId = section.guid
		w.showLoading()
		// The observer finds the matching section by guid. If there is none, it returns early, so
		// hideLoading is not reached.
		viewModel.section2Guid.postValue(sectionId)
		viewModel.sections2.observe(this, obs@ { sections ->
			val items = ArrayList<ItemFull>()
			val secFull = sections.firstOrNull { it.guid == sectionId } ?: return@obs
			MelvavanTypeConverots().let { converters ->
				// filter items
				for (item in secFull.items.sortedBy { it.sortIndex }) {
					item.attributes?.firstOrNull()?.guid?.let {
						items.add(item)
					}
				}
				val widgetList = MyDynamicWidgetListModel()
				for (item in items) {
					val quizz = converters.quizzFromStr(item.attributes?.firstOrNull()?.value)
					val title = item.title
					var subtitle = quizz?.pages?.firstOrNull()?.elements?.firstOrNull()?.type.let {
						when (it) {
							QuizzType.SELECT_PAIRS -> "Co k sobě patří?"
							// A stored value of -1 means no result yet. Otherwise the count is
							// shown against the size of the first page, e.g. 3 right of 5 elements
							// gives "Zodpovězeno 3/5".
							QuizzType.SINGLE_CHOICE -> (if (MelvavanPrefs.getQuizzRightAnswers(item.guid) == -1) "Znáte odpověď?" else "Zodpovězeno ${MelvavanPrefs.getQuizzRightAnswers(item.guid)}/${quizz?.pages?.get(0)?.elements?.size}")
							QuizzType.SORT_LIST -> "Jaké je správné pořadí?"
							else -> ""
						}
					}

					// widget
					val listItem = W.listItemWidget(title, subtitle ?: "", null, -1)
					var iconSuffix = ""
					val quizzesDone = MelvavanPrefs.getQuizzesDone(item.guid)
					when {
						quizzesDone == 0 -> iconSuffix = ""
						quizzesDone >= 2 -> iconSuffix = "_kompletni"
						else -> iconSuffix = "_nekompletni"
					}
					quizz?.pages?.firstOrNull()?.elements?.firstOrNull()?.type?.let {
						when (it) {
							QuizzType.SELECT_PAIRS -> listItem.icon = Icon("assets://kviz_dvojice$iconSuffix")
							QuizzType.SINGLE_CHOICE -> listItem.icon = Icon("assets://kviz_odpoved$iconSuffix")
							QuizzType.SORT_LIST -> listItem.icon = Icon("assets://kviz_razeni$iconSuffix")
							else -> ""
						}
					}
					listItem.apply {
						this.setOnClickListener {
							(navigator as? MelvavanNavigationController)?.navigateToQuizzFragment(item.guid)
						}
					}
					widgetList.add(listItem)
					widgetList.add(MelvavanW.separatorWidget())
				}

				// Each item adds two widgets, a row and a separator, so a count below two means
				// there are no items.
				if (widgetList.count() < 2) {
					widgetList.add(W.baseTextWidget("Zde se prozatím nenachází žádné položky."))
				}
				w.adapter?.apply {
					this.updateData(widgetList)
				}

			}

			w.hideLoading()
		})

	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	fun addLegenda(context: Context) {
		// The legend is inflated with no parent, so it takes its layout params from the
		// coordinator's addView. Gravity and width are set only when those params are
		// CoordinatorLayout params.
		if (legendaLayout != null) return
		val li = LayoutInflater.from(context)
		this.legendaLayout = li.inflate(R.layout.layout_quizz_legenda, null) as LinearLayout
		view?.findViewById<CoordinatorLayout>(R.id.containerCoordinatorLayout)?.addView(this.legendaLayout)
		val lp = this.legendaLayout?.layoutParams
		var ccLp: CoordinatorLayout.LayoutParams? = null
		if (lp is CoordinatorLayout.LayoutParams) {
			ccLp = lp
		}
		ccLp?.gravity = Gravity.BOTTOM
		ccLp?.width = ViewGroup.LayoutParams.MATCH_PARENT
		ccLp?.width = ViewGroup.LayoutParams.MATCH_PARENT
		this.legendaLayout?.setLayoutParams(ccLp)
	}

	companion object {

		fun newInstance(swc: SectionBrief?): QuizzListFragment {
			val f = QuizzListFragment()
			var args = Bundle()
			// With a null section the key is absent, so sectionTitle stays "" rather than
			// app_name.
			swc?.let { args.putSerializable("BUNDLE_KEY_SECTION", it) }
			f.arguments = args
			return f
		}
	}
}
