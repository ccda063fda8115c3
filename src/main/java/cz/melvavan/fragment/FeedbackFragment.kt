/*
 * Shows a feedback form for one section and sends the entered ratings to the server. The widget
 * provider's loadData calls showData. If the current tour is already rated, showData shows a
 * single title. Otherwise it loads the full section from the local database and builds header
 * widgets, one feedback widget per item and a submit button. The section comes from the fragment
 * arguments, which onActivityCreated reads before calling super. Submitting collects the ratings
 * held by the feedback widgets and passes them to RatingRepository. On success it marks the tour
 * as rated and goes back; on any failure it shows a dialog and enables the button again.
 */
package cz.melvavan.fragment

import android.os.Bundle
import android.view.Gravity
import cz.jalmevel.cityguide.DB
import cz.jalmevel.cityguide.c
import cz.jalmevel.cityguide.fragment.BaseDynamicWidgetFragmentV2
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.cityguide.model.SectionFull
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.observeOnce
import cz.jalmevel.et_kutils.showOkDialog
import cz.jalmevel.et_kutils.toast
import cz.jalmevel.et_kutils.network.vo.Status
import cz.jalmevel.et_kutils.network.vo.observeOnceWhenFinished
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext
import cz.jalmevel.et_kutils.widgetBase.widgets.ButtonWidget
import cz.melvavan.MelvavanPrefs
import cz.melvavan.R
import cz.melvavan.model.BaseResponse
import cz.melvavan.model.TourRating
import cz.melvavan.repository.RatingRepository
import cz.melvavan.widget.FeedbackWidget
import cz.melvavan.widget.MelvavanW.blueSeparatorWidget
import cz.melvavan.widget.MelvavanW.feedbackWidget
import cz.melvavan.widget.MelvavanW.textWidget
import cz.melvavan.widget.MelvavanW.titleWidget

class FeedbackFragment : BaseDynamicWidgetFragmentV2() {

    /**
     * Supplies the adapter, extra layout setup and the data-loading hook that the base fragment
     * drives.
     */
    override val w = object : BaseWidgetProvider2() {
        override fun createAdapter(): MyDynamicWidgetRecyclerAdapter {
            return MyDynamicWidgetRecyclerAdapter(activity!!, MyMapperContext())
        }

        override fun initAdditional() {
            super.initAdditional()
            // The scroll bar height is changed only when toolbarType is anything other than 1.
            if (c.toolbarType != 1) {
                setScrollBarHeight(100.dp)
            }
            containerCoordinatorLayout?.setBackgroundColor(appContext.getETColor(R.color.backgroundBlue))
        }

        override fun loadData() {
            super.loadData()
            // Delegates so that every load rebuilds the whole list through showData.
            this@FeedbackFragment.showData()
        }
    }

    /**
     * Stays an empty SectionBrief when no section argument is given, and its guid is still passed
     * to the database query.
     */
    var sectionB: SectionBrief = SectionBrief()

    companion object {
        fun newInstance(swc: SectionBrief?): FeedbackFragment {
            val fragment = FeedbackFragment()
            val args = Bundle()
            // A null section leaves the key absent, but the fragment still gets an empty arguments
            // bundle.
            if (swc != null)
                args.putSerializable("BUNDLE_KEY_SECTION", swc)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Built once per fragment instance and added to the model again each time showData builds a
     * list with items.
     */
    val buttonWidget = ButtonWidget().apply {
        setEnable(true)
        setPaddingTopPx(16.dp)
        setPaddingBottomPx(32.dp)
        setText("Odeslat")
        setTextColor(R.color.white)
        gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        setOnClickListener {
            // Disabled on click so a second tap cannot send again; only the error paths enable it
            // again, and on success the screen is left.
            buttonEnable(false)
            val list = w.adapter?.model?.filterIsInstance<FeedbackWidget>()
            val ratings = arrayListOf<TourRating>()
            list?.forEach {
                // Widgets whose rating is null are skipped, so an empty list can still be sent.
                it.rating?.let { rating -> ratings.add(rating) }
            }
            RatingRepository().addTourRating(ratings).observeOnceWhenFinished(this@FeedbackFragment) {
                // Any status other than LOADING is treated as finished and hides the loading
                // indicator.
                if (Status.LOADING == it?.status) {
                    w.showLoading()
                } else {
                    w.hideLoading()
                    if (it?.status == Status.SUCCESS) {
                        appContext.toast("Vaše hodnocení bylo úspěšně odesláno.")
                        MelvavanPrefs.tourCode?.let { code -> MelvavanPrefs.setRatedTours(code) }
                        this@FeedbackFragment.activity?.onBackPressed()
                    } else if (it?.status == Status.ERROR_CONNECTION) {
                        this@FeedbackFragment.context?.let {
                            it.showOkDialog(
                                "Chyba připojení"
                                , "Prosím zkontrolujte stav Vašeho internetového připojení a opakujte akci.")
                        }
                        buttonEnable(true)
                    } else {
                        // Falls back to a generic message when there is no server message or no dialog was shown
                        ((it.data as? BaseResponse)?.errorMsg)?.let { errorMsg ->
                            this@FeedbackFragment.context?.let { context ->
                                context.showOkDialog("Chyba", errorMsg)
                            }
                        } ?: run {
                            this@FeedbackFragment.context?.let {
                                it.showOkDialog("Chyba", "Neznámá chyba")
                            }
                        }
                        buttonEnable(true)
                    }
                }
            }
        }
        backgroundButtonColorRes = R.color.wrongColor
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        try {
            arguments?.let {
                // Reads the same key that newInstance writes.
                val section = it.getSerializable("BUNDLE_KEY_SECTION")
                if (section != null) {
                    // A value of another type keeps the existing sectionB, but the title is still
                    // set from it.
                    sectionB = (section as? SectionBrief) ?: sectionB
                    setSectionTitle(sectionB.title ?: getString(R.string.app_name))
                }
            }
        } catch (e: Exception) {
            // Any exception is only printed, and super.onActivityCreated still runs afterwards.
            println(e)
        }
        super.onActivityCreated(savedInstanceState)
    }

    override fun showData() {
        super.showData()
        // A new model is built on each call and replaces the adapter's whole content.
        val model = MyDynamicWidgetListModel()

        if (MelvavanPrefs.isActualTourRated()) {
            model.add(titleWidget("Tento zájezd je Vámi již ohodnocen.").apply {
                gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                setPaddingBottomPx(32.dp)
            })
            w.adapter?.updateData(model)
        } else {
            // Only one emission of the query is handled, so later database changes do not rebuild
            // the list.
            DB.sectionDao().loadFullByGuid(sectionB.guid).observeOnce { it: SectionFull ->
                model.add(titleWidget("Prosíme o zpětnou vazbu").apply {
                    gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                })

                model.add(textWidget("Spokojenost můžeš vyjádřit hvězdičkami a/nebo textem. 1 hvězdička = hrůza, 5 hvězdiček = super").apply {
                    gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                    setTextColor(appContext.getETColor(R.color.colorAccent))
                    setPaddingBottomPx(32.dp)
                })

                it.items.sortedBy { it.sortIndex }.forEach { item ->
                    model.add(blueSeparatorWidget())
                    model.add(feedbackWidget(
                        TourRating(
                            item.title,
                            item.subtitle,
                            item.attributes?.firstOrNull { it.type == 1002 }?.value ?: ""
                        )
                    ))
                }

                // Only add the submit button when at least one rating item follows the headers
                if (model.size > 2)
                    // The two header widgets make size 2, and each item adds a separator and a
                    // feedback widget, so one item gives size 4 and no items leave no button.
                    model.add(buttonWidget)

                w.adapter?.updateData(model)
            }
        }
    }

    /**
     * Only calls super, so nothing set up by this fragment is released here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
