/*
 * Shows a quiz whose JSON-like text is the value of the first attribute of the item loaded by the
 * shared view model. It builds one QuizzPageFragment per element of the quiz's first page and
 * shows them in a ViewPager that cannot be swiped. The item guid comes from the arguments.
 * onActivityCreated pushes it into the view model and builds the adapter on the first emission of
 * itemEager. Page fragments then call nextClicked, addClickedRight, getElementDataByIndex and
 * isLastElement. The action bar title tracks progress as "current/total".
 */
package cz.melvavan.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.fragment.BaseFragment
import cz.jalmevel.et_kutils.next
import cz.jalmevel.et_kutils.observeOnce
import cz.melvavan.MelvavanTypeConverots
import cz.melvavan.R
import cz.melvavan.model.Element
import cz.melvavan.model.Quizz
import kotlinx.android.synthetic.main.fragment_quizz.*

class QuizzFragment : BaseFragment() {


    override var sectionTitle = ""
    var quizz:Quizz? = null
    var viewPagerAdapter : QuizzFragmentPagerAdapter? = null
    var rightAnswerCounter = 0



    // The last position is detected as current index plus one equal to count. For example, with 3
    // pages at index 2 it leaves through a back press and returns false. Otherwise it advances one
    // page and returns true. With no adapter it always tries to advance.
    fun nextClicked() : Boolean {
        val lastPosition = viewPager.adapter?.let {
            (viewPager.currentItem + 1) == it.count
        } ?: false

        return if (lastPosition) {
            activity?.onBackPressed()
            false
        } else {
            viewPager.next()
            true
        }
    }

    // Only ever increments. Each right answer a page reports adds one.
    fun addClickedRight() {
        rightAnswerCounter++

    }

    class QuizzFragmentPagerAdapter(fragmentManager: FragmentManager, private val fragments: List<BaseFragment>) : FragmentStatePagerAdapter(fragmentManager) {

        override fun getItem(position: Int) = fragments[position]

        override fun getCount() = fragments.size
    }

    // Reads only the quiz's first page. It returns null when the quiz or its elements are null. An
    // index outside the element list throws, as List.get does.
    fun getElementDataByIndex(index: Int) : Element? {
        return quizz?.pages?.get(0)?.elements?.let {elements ->
            elements[index]
        }
    }

    // For example, with 4 elements, index 3 gives true. It gives false when the quiz or its
    // elements are null.
    fun isLastElement(index: Int):Boolean = quizz?.pages?.get(0)?.elements?.let {
        it.size == index+1
    } ?: false

    val itemGuid: Long?
        get() = arguments?.getLong(ITEM_GUID)

    val title: String?
        get() = viewModel.itemEager.value?.title


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_quizz, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        val converters = MelvavanTypeConverots()

        super.onActivityCreated(savedInstanceState)

        // The guid is set before observing, so itemEager reflects this quiz's item. observeOnce
        // reacts only to its first value.
        viewModel.itemGuid.value = arguments?.getLong(ITEM_GUID)
        viewModel.itemEager.observeOnce(Observer   { item ->
            if (viewPagerAdapter == null) {

                val quizzFragments = ArrayList<BaseFragment>()

                // If the attribute or its value is missing, or it does not parse to pages, no page
                // fragments are added. The title then reads "1/0".
                val quizzStr = item?.attributes?.firstOrNull()?.value
                quizz = converters.quizzFromStr(quizzStr)
                quizz
                        ?.pages?.firstOrNull()
                        ?.elements?.forEachIndexed { index: Int, _: Element ->
                            quizzFragments.add(QuizzPageFragment.newInstace(index))
                        }

                viewPagerAdapter = QuizzFragmentPagerAdapter(childFragmentManager, quizzFragments)

                (activity as MainActivity).supportActionBar?.title = "1/${quizzFragments.size}"
                viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(state: Int) {
                    }

                    override fun onPageSelected(position: Int) {
                        (activity as MainActivity).supportActionBar?.title = "${position + 1}/${viewPager.adapter?.count}"
                    }

                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                    }
                })
            }

            // With swiping off, pages change only through nextClicked. The safe calls allow for
            // the view being gone when the item arrives.
            viewPager?.setSwipeEnabled(false)
            viewPager?.adapter = viewPagerAdapter
            viewPager?.currentItem = 0

        })


    }

    override fun onBackPressed(): Boolean {
        // The current page, if the quiz has one, is notified first, but its result is ignored.
        viewPagerAdapter?.takeIf { it.count > 0 }?.getItem(viewPager.currentItem)?.onBackPressed()
        return super.onBackPressed()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    companion object {
        /**
         * The same key is used when writing the guid in newInstance and when reading it back in
         * itemGuid and onActivityCreated.
         */
        const val ITEM_GUID = "ITEM_GUID"
        fun newInstance(itemGuid: Long): QuizzFragment {
            val fragment = QuizzFragment()

            fragment.arguments = Bundle().apply {
                putLong(ITEM_GUID, itemGuid)
            }

            return fragment
        }
    }


}
