/*
 * Chooses which fragment opens a section and which links the app acts on itself. The melvavan
 * scheme is checked first, and other cases go to SchemeHandler. getSectionFragment parses the
 * section's URL when none is given and falls back to a general list when that fails.
 * handleSpecials runs the actions for melvavan links, and shouldShowLeaveDialog decides whether to
 * ask before leaving.
 */
package cz.melvavan

import android.os.Bundle
import androidx.fragment.app.Fragment
import cz.jalmevel.cityguide.RC
import cz.jalmevel.cityguide.NavigationController
import cz.jalmevel.cityguide.getFragmentX
import cz.jalmevel.cityguide.ParsedUrl
import cz.jalmevel.cityguide.SchemeHandler
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.et_kutils.appContext
import cz.melvavan.fragment.DiaryFragment
import cz.melvavan.fragment.FeedbackFragment
import cz.melvavan.fragment.FotocompetitionFragment
import cz.melvavan.fragment.MelvavanListFragment
import cz.melvavan.fragment.QuizzListFragment

class MelvavanSchemeHandler {

    companion object {
        /**
         * Puts the section in a Bundle under "BUNDLE_KEY_SECTION" and passes it to getFragmentX
         * together with the string resource list_default_class.
         */
        fun getGeneralListFragment(swc: SectionBrief): Fragment? {
            val bundle = Bundle()
            bundle.putSerializable(
                "BUNDLE_KEY_SECTION",
                swc
            )
             return getFragmentX(appContext, R.string.list_default_class, bundle)
        }

        fun getSectionFragment(
            swc: SectionBrief? = null,
            parsedUrl: ParsedUrl? = null
        ): Fragment? {
            // A given parsedUrl is used as it is; otherwise swc.url is parsed. If parsing returns
            // null or throws, the result is the general list for swc, or null when there is no
            // swc.
            var url = parsedUrl
            if (url == null) {
                try {
                    url = SchemeHandler.parseUrl(swc?.url) ?: return if (swc != null) getGeneralListFragment(
                        swc
                    ) else null
                } catch (e: Exception) {
                    return if (swc != null) getGeneralListFragment(
                        swc
                    ) else null
                }
            }

            // Example: scheme melvavan with authority quizzes gives a QuizzListFragment for swc.
            // Authority map, or any other scheme, goes to SchemeHandler.getSectionFragment.
            if (url.scheme == "melvavan") {
                // Only these melvavan authorities get their own fragments; the diary takes no
                // section.
                return when (url.authority) {
                    "quizzes" -> QuizzListFragment.newInstance(swc)
                    "feedback" -> FeedbackFragment.newInstance(swc)
                    "diary" -> DiaryFragment.newInstance()
                    "fotocompetition" -> FotocompetitionFragment.newInstance(swc)
                    "program" -> MelvavanListFragment.newInstance(swc, true)
                    else -> SchemeHandler.getSectionFragment(swc, parsedUrl)
                }
            } else {
                return SchemeHandler.getSectionFragment(swc, parsedUrl)
            }
        }

        /**
         * True means the URL was handled here. Unknown melvavan authorities return false without
         * passing to SchemeHandler.handleSpecials.
         */
        fun handleSpecials(url: ParsedUrl?, navigator: NavigationController): Boolean {
            // A null URL is not handled. The authorities open, link and phone pass url.params to
            // the matching SchemeHandler method, and only link also gets the navigator.
            return if (url == null) {
                false
            } else {
                when (url.scheme) {
                    "melvavan" -> when (url.authority) {
                        "open" -> {
                            SchemeHandler.handleOpen(url.params)
                            true
                        }
                        "link" -> {
                            SchemeHandler.handleLink(url.params, navigator)
                            true
                        }
                        "phone" -> {
                            SchemeHandler.handlePhone(url.params)
                            true
                        }
                        else -> false
                    }
                    else -> SchemeHandler.handleSpecials(url, navigator)
                }
            }
        }

        /**
         * For melvavan and cityguide only the open authority asks before leaving; any other
         * scheme always asks, and nothing asks unless RC.hasLeaveAppDialog is set.
         */
        fun shouldShowLeaveDialog(url: ParsedUrl?): Boolean {
            // Example: with the flag set, melvavan with authority link gives false, an https URL
            // gives true, and a null URL gives false.
            if (
                (RC.hasLeaveAppDialog)
                && url != null
            ) {
                when (url.scheme) {
                    "melvavan" -> return url?.authority == "open"
                    "cityguide" -> return url?.authority == "open"
                    else -> return true
                }
            }
            return false
        }
    }
}
