/*
 * Base of every screen. It carries the section title and colour, reaches the activity's
 * NavigationController, and holds a SectionViewModel scoped to the fragment. On each resume it
 * sets the toolbar and bottom navigation through prepareNavigation.
 */
package cz.jalmevel.cityguide.fragment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import cz.jalmevel.cityguide.MainActivity
import cz.jalmevel.cityguide.NavigationController
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getETColor

/**
 * A screen of the app: its title and colour, the navigator of its activity, and the view model
 * with the data it shows. Each time it comes up it sets the toolbar through prepareNavigation.
 */
open class BaseFragment : Fragment() {

    open var sectionTitle: String = ""

    /**
     * A distinct JVM name keeps this method from clashing with the generated setter of
     * sectionTitle.
     */
    @JvmName("setSectionTitleFn")
    fun setSectionTitle(title: String) {
        sectionTitle = title
    }

    /** The colour passed as "SECTION_COLOR", else the primary colour. */
    val sectionColor: Int
        get() = arguments?.takeIf { it.containsKey(SECTION_COLOR) }?.getInt(SECTION_COLOR)
            ?: appContext.getETColor(R.color.primaryEtColor)

    /**
     * Null when the screen is not in a MainActivity or is detached.
     */
    val navigator: NavigationController?
        get() = (activity as? MainActivity)?.navigator

    /**
     * Created on first use and scoped to this fragment, so each screen has its own.
     */
    val viewModel: SectionViewModel by lazy { ViewModelProvider(this)[SectionViewModel::class.java] }

    /** A toolbar with the title and a back arrow, no bottom navigation. */
    open fun prepareNavigation(activity: FragmentActivity) {
        (activity as? MainActivity)?.showToolbar(sectionColor, sectionTitle, true)
        (activity as? MainActivity)?.handleBottomNavigation(false)
    }

    /** True when the screen consumed the back press. */
    open fun onBackPressed(): Boolean = false

    override fun onResume() {
        super.onResume()
        // Resume reapplies the toolbar, so coming back from another screen restores this screen's
        // title and colour.
        activity?.let { prepareNavigation(it) }
    }

    companion object {
        const val SECTION_COLOR = "SECTION_COLOR"
    }
}
