/*
 * Shows one page of a quiz hosted by a parent QuizzFragment. It reads the page index from its
 * arguments, fetches that page's element from the parent and builds a widget list: optional title,
 * description blocks, answer widgets for the element's type, then a next button that starts
 * disabled. Single-choice clicks, completed pairs and finished drags call enableButton, which
 * updates the counter text and the button. The button and onBackPressed pass progress to the
 * parent and, on the last page, write the done state and the right-answer count to MelvavanPrefs.
 */
package cz.melvavan.fragment

import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import cz.jalmevel.cityguide.fragment.BaseDynamicWidgetFragmentV2
import cz.jalmevel.cityguide.c
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.etColor
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.html.parser.Block
import cz.jalmevel.et_kutils.html.parser.BlockType
import cz.jalmevel.et_kutils.html.utils.BlockConfigDefault
import cz.jalmevel.et_kutils.html.utils.BlockRenderer
import cz.jalmevel.et_kutils.html.utils.IRederCustomWidget
import cz.jalmevel.et_kutils.widgetBase.BaseWidgetProvider2
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetListModel
import cz.jalmevel.et_kutils.widgetBase.MyDynamicWidgetRecyclerAdapter
import cz.jalmevel.et_kutils.widgetBase.MyMapperContext
import cz.jalmevel.et_kutils.widgetBase.SwipeAndDragHelper
import cz.jalmevel.et_kutils.widgetBase.widgets.ButtonWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.SpaceWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidget
import cz.melvavan.MelvavanPrefs
import cz.melvavan.R
import cz.melvavan.model.QuizzType
import cz.melvavan.widget.CustomBlockImageWidget
import cz.melvavan.widget.IQuizzParWidgedDelegate
import cz.melvavan.widget.IQuizzSingleChoiceAnswerWidgetDelegate
import cz.melvavan.widget.IQuizzSortWidgetDelegate
import cz.melvavan.widget.MelvavanW
import cz.melvavan.widget.QuizzPairWidget
import cz.melvavan.widget.QuizzSingleChoiceAnswerWidget
import cz.melvavan.widget.QuizzSortWidget

class QuizzPageFragment: BaseDynamicWidgetFragmentV2() {

    /**
     * The provider builds the adapter, turns on drag-to-reorder for sort items, and calls showData
     * from loadData so the list is rebuilt after the base loading step.
     */
    override val w : BaseWidgetProvider2 = object : BaseWidgetProvider2(){
        override fun createAdapter(): MyDynamicWidgetRecyclerAdapter {
            // activity!! throws if the adapter is created while the fragment is detached.
            return MyDynamicWidgetRecyclerAdapter(activity!!, MyMapperContext())
        }

        override fun initAdditional() {
            super.initAdditional()

            if (c.toolbarType != 1) {
                scrollBarHeight = 100.dp
            }

            swipeAndDragHelperDelegate = object : SwipeAndDragHelper.SwipeAndDragHelperDelegate {
                override fun onViewSwiped(position: Int) {

                }

                override fun onViewMoved(oldPosition: Int, newPosition: Int) {

                }

                // Runs once a drag ends. allOk stays true unless some QuizzSortWidget returns
                // exactly false, so a null from getIsOnRightPoition counts as correct. Every sort
                // widget then gets the shared flag and is redrawn, even if its flag was already
                // right. A wrong order does not disable the button again.
                override fun onLastViewMoved(oldPosition: Int, newPosition: Int) {
                    var allOk = true
                    adapter?.model?.filterIsInstance<QuizzSortWidget>()?.forEach {
                        if (it.getIsOnRightPoition() == false) {
                            allOk = false
                        }
                    }
                    adapter?.model?.filterIsInstance<QuizzSortWidget>()?.forEach {
                        if (it.isOk  != allOk) {
                            it.isOk = allOk
                        }
                        adapter?.updateWidget(it)
                    }
                    if (allOk) {
                        enableButton(true)
                    }
                }
            }

            // DRAG type: items are reordered by dragging, and the swipe callback above does
            // nothing.
            swipeAndDragHelperType = SwipeAndDragHelper.Type.DRAG
        }

        override fun loadData() {
            super.loadData()
            showData()
        }

    }

    /**
     * Renderer hooks passed to BlockRenderer: image blocks become clickable
     * CustomBlockImageWidgets, and every other block, tables included, gets null from these hooks.
     */
    private val rcw = object : IRederCustomWidget {
        override fun renderCustomTableWidget(block: Block): MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>? {
            return null
        }

        override fun renderCustomWidget(block: Block): MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>? {
            if (block.type == BlockType.image) {
                return renderCustomImageWidget(block)
            }
            return null
        }
    }

    val couterTextWidget = TextWidget()

    /**
     * Set after a single-choice answer is picked, so later clicks are ignored until the
     * wrong-answer reset clears it.
     */
    var clickDisable = false
    override fun showData() {
        // Hard cast: throws ClassCastException if this page is not hosted inside a QuizzFragment.
        val quizzFragment = parentFragment as QuizzFragment

        // arguments!! requires creation through newInstace.
        val index = arguments!!.getInt(BUNDLE_INDEX_OF_PAGE)
        val element  = quizzFragment.getElementDataByIndex(index)
        val quizzGuid = quizzFragment.itemGuid
        // Marks the quiz as started (1) only while its stored state is 0, so opening a page never
        // lowers a higher stored state such as the finished value 2.
        quizzGuid?.let {
            if (MelvavanPrefs.getQuizzesDone(it) == 0) {
                MelvavanPrefs.setQuizzDone(it, 1)
            }
        }


        // With no element for this index, the adapter receives no data at all.
        if (element != null) {
            val modelData = MyDynamicWidgetListModel()

            quizzFragment.title?.let {
                modelData.add(MelvavanW.guizzTitleTextWidget(it))
            }

            element.description?.let { d ->
                val widgets = BlockRenderer.getWidgetsFromJson(d, rcw)
                modelData.addAll(widgets)

                modelData.add(SpaceWidget().apply {
                    heightPx = 16.dp
                })
            }

            modelData.add(MelvavanW.separatorWidget().apply {
                heightPx = 0.5.dp.toInt()
            })

            when (element.type) {
                QuizzType.SINGLE_CHOICE -> {
                    // Labels are 1-based: the choice at index 0 is shown as "1".
                    element.choices?.forEachIndexed { index, choice ->
                        val number = index + 1
                        val widgetOdp = QuizzSingleChoiceAnswerWidget().apply {
                            paddingTopPx = 8.dp
                            paddingBottomPx = 8.dp
                            setChoice(choice)
                            setNumber(number.toString())

                            setDelegate(object : IQuizzSingleChoiceAnswerWidgetDelegate {
                                // A correct pick checks the widget, enables the button and locks
                                // further clicks. A wrong pick sets clickedWrongAnswer, so this
                                // page is never counted as right, checks the widget, disables the
                                // button and locks clicks. One second later every answer is
                                // unchecked, redrawn and unlocked.
                                override fun clicked(widget: QuizzSingleChoiceAnswerWidget) {
                                    if (clickDisable) {
                                        return
                                    }

                                    // Captured at click time and reused by the delayed reset
                                    // below.
                                    val answerWidgets =
                                        w.adapter?.model?.filterIsInstance<QuizzSingleChoiceAnswerWidget>()

                                    if (widget.getChoice()?.isCorrect == true) {
                                        widget.setChecked(true)
                                        enableButton(true)
                                        clickDisable = true


                                    } else {
                                        clickedWrongAnswer = true
                                        widget.setChecked(true)
                                        enableButton(false)
                                        clickDisable = true

                                        // Clear the wrong selection after a moment so another answer can be picked
                                        Handler().postDelayed({
                                            answerWidgets?.forEach {
                                                it.setChecked(false)
                                                w.adapter?.updateWidget(it)
                                                clickDisable = false
                                            }
                                        }, 1000)

                                    }

                                    // Runs after either outcome: every answer widget gets its
                                    // click listener cleared and is redrawn.
                                    answerWidgets?.forEach {
                                        it.setOnClickListener(null)
                                        w.adapter?.updateWidget(it)
                                    }
                                }
                            })
                        }
                        modelData.add(widgetOdp)
                    }
                    modelData.add(MelvavanW.separatorWidget().apply {
                        heightPx = 0.5.dp.toInt()
                    })
                }

                QuizzType.SELECT_PAIRS -> {

                    modelData.add(MelvavanW.separatorWidget().apply {
                        heightPx = 0.5.dp.toInt()
                    })

                    // One widget holds the whole pairing task, and the button is enabled once it
                    // reports that all pairs are selected.
                    modelData.add(QuizzPairWidget().apply {
                        this.element = element
                        delegate = object : IQuizzParWidgedDelegate {
                            override fun allSelected() {
                                enableButton(true)
                            }
                        }
                    })
                }

                QuizzType.SORT_LIST -> {
                    // Index of the last widget added before the sort items. With a title, two
                    // description widgets, the space and the separator, count is 5, so
                    // startPosition is 4.
                    val startPosition = modelData.count() - 1

                    element.choices?.forEach { choice ->
                        modelData.add(QuizzSortWidget().apply {
                            setStartPositon(startPosition)
                            setChoice(choice)
                            setDelegate(object : IQuizzSortWidgetDelegate {
                                // A drop refreshes the whole list, so every item is rebound.
                                override fun drop() {
                                    w.adapter?.notifyDataSetChanged()
                                }

                            })
                        })
                    }

                    modelData.add(MelvavanW.separatorWidget().apply {
                        heightPx = 0.5.dp.toInt()
                    })
                }

                else -> {

                }
            }


            // Starts disabled, so the page can only be left once an answer handler enables the
            // button. The label is the next-question text, or the end text on the last page,
            // uppercased in the default locale.
            modelData.add(ButtonWidget().apply {
                isEnable = false
                paddingTopPx = 32.dp
                paddingBottomPx = 32.dp

                text =
                    (if (!quizzFragment.isLastElement(index)) "Další otázka".toUpperCase() else "Konec".toUpperCase())

                setTextColor(R.color.white)
                gravity = Gravity.CENTER
                setOnClickListener {
                    // The step below runs only when the parent accepts the advance.
                    if (quizzFragment.nextClicked()) {

                        // The right answer is counted only if no wrong choice was picked on this
                        // page.
                        if (!clickedWrongAnswer) {
                            quizzFragment.addClickedRight()
                        }

                        quizzFragment.itemGuid?.let {
                            // On the last page the quiz is stored as finished (2) along with the
                            // parent's right-answer total.
                            if (quizzFragment.isLastElement(index)) {
                                MelvavanPrefs.setQuizzDone(it, 2)
                                MelvavanPrefs.setQuizzRightAnswers(it, quizzFragment.rightAnswerCounter)
                            }
                        }
                    }
                }
                backgroundButtonColorRes = R.color.wrongColor
            })

            // Replaces the adapter's whole model with the freshly built list.
            w.adapter?.updateData(modelData)
        }
    }

    /**
     * Kept per page instance. It is never reset, so one wrong click disqualifies this page.
     */
    var clickedWrongAnswer = false
    /**
     * Leaving the last page with the button already enabled records completion the same way the
     * button does. index!! throws only if the parent and its guid exist but the arguments are
     * missing.
     */
    override fun onBackPressed(): Boolean {
        val index = arguments?.getInt(BUNDLE_INDEX_OF_PAGE)

        val quizzFragment = parentFragment as? QuizzFragment
        // The first ButtonWidget in the model is the next button added by showData.
        val f = w.adapter?.model?.filterIsInstance<ButtonWidget>()?.firstOrNull()

        quizzFragment?.itemGuid?.let {
            if (quizzFragment.isLastElement(index!!) && f?.isEnable == true) {

                if (!clickedWrongAnswer) {
                    quizzFragment.addClickedRight()
                }

                MelvavanPrefs.setQuizzDone(it, 2)
                MelvavanPrefs.setQuizzRightAnswers(it, quizzFragment.rightAnswerCounter)
            }
        }

        return super.onBackPressed()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
    /**
     * Overridden with an empty body, so this page sets up no navigation of its own.
     */
    override fun prepareNavigation(activity: FragmentActivity) {

    }

    /**
     * With pager count n, true shows "n/n" and false shows "(n-1)/n": for n = 5 these are "5/5"
     * and "4/5". Without a pager adapter, both cases give "0/0".
     */
    fun showCounter(allTrue: Boolean) {
        val quizzFragment = parentFragment as QuizzFragment
        if (allTrue) {
            couterTextWidget?.text =
                "Zodpovězeno ${quizzFragment.viewPagerAdapter?.count ?: 0}/${quizzFragment.viewPagerAdapter?.count ?: 0}"
        } else {
            couterTextWidget?.text =
                "Zodpovězeno ${(quizzFragment.viewPagerAdapter?.count ?: 1) - 1}/${quizzFragment.viewPagerAdapter?.count ?: 0}"
        }

        if (couterTextWidget != null) {
            w.adapter?.updateWidget(couterTextWidget)
        }
    }

    /**
     * Updates the counter first, then finds the first ButtonWidget, sets its enabled state and
     * redraws it. Nothing happens to the button if the model has none.
     */
    fun enableButton(enable: Boolean) {
        showCounter(enable)
        val button = w.adapter?.model?.firstOrNull { it is ButtonWidget } as? ButtonWidget
        button?.isEnable = enable
        button?.let {
            w.adapter?.updateWidget(it)
        }
    }

    /**
     * Styles the image from BlockConfigDefault at a fixed 200dp height with FIT_CENTER. src is set
     * only when the block has one. A click opens the block's url in a Chrome custom tab tinted
     * with colorPrimary and does nothing when the url is null.
     */
    fun renderCustomImageWidget(block: Block) : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder> {
        val im = CustomBlockImageWidget().apply {
            linkColor = etColor(BlockConfigDefault.linkColor)
            textColorRes = BlockConfigDefault.textColor
            backgroundColorRes = BlockConfigDefault.backgroundColor
            paddingLeftPx = BlockConfigDefault.horizontalMarginPx
            paddingRightPx = BlockConfigDefault.horizontalMarginPx
            paddingBottomPx = BlockConfigDefault.paragraphMarginPx
            paddingTopPx = BlockConfigDefault.topMarginPx
            heightPx = 200.dp
            scaleType = ImageView.ScaleType.FIT_CENTER
        }

        block.src?.let {
            im.src = it
        }

        im.setOnClickListener {
            block.url?.let {
                ChromeTabUtils.launch(it, etColor(R.color.colorPrimary))
            }
        }

        return im
    }

    companion object {
        const val BUNDLE_INDEX_OF_PAGE = "BUNDLE_INDEX_OF_PAGE"

        /**
         * Stores the page index in the arguments, which showData and onBackPressed read back under
         * BUNDLE_INDEX_OF_PAGE.
         */
        fun newInstace(indexOfPage: Int) : QuizzPageFragment {
            val f = QuizzPageFragment()
            val b = Bundle().apply {
                putInt(BUNDLE_INDEX_OF_PAGE, indexOfPage)
            }
            f.arguments = b
            return f
        }
    }
}
