/*
 * Parses section URLs and decides where they lead. parseUrl splits an app link into scheme,
 * authority and query parameters and rejects web pages. handleSpecials hands every non-cityguide
 * scheme to the system and handles the cityguide authorities open, link and phone itself.
 * getSectionFragment builds the default list screen for whatever remains. Fragments are created by
 * reflection from class names held in string resources, through getFragmentX.
 */
package cz.jalmevel.cityguide

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import cz.jalmevel.cityguide.model.SectionBrief
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.appContext

/**
 * An app link split into its parts: `melvavan://open?url=https://...` gives scheme "melvavan",
 * authority "open" and params {url=https://...}.
 */
class ParsedUrl(val url: String, val scheme: String?, val authority: String?, val params: Map<String, String>)

/**
 * Creates the fragment whose class name the string resource holds and hands it the arguments.
 * Null when the class cannot be made.
 */
fun getFragmentX(context: Context, @StringRes classNameRes: Int, args: Bundle): Fragment? = try {
    (Class.forName(context.getString(classNameRes)).getDeclaredConstructor().newInstance() as Fragment).apply {
        arguments = args
    }
} catch (e: Exception) {
    null
}

/**
 * Turns section URLs into screens. Web pages (http, https) are not app links: parseUrl throws for
 * them, and the navigator opens them outside the app.
 */
object SchemeHandler {

    fun parseUrl(url: String?): ParsedUrl {
        val uri = Uri.parse(url ?: throw IllegalArgumentException("No url"))
        // Lower-cased so that HTTP and Tel compare like http and tel.
        val scheme = uri.scheme?.lowercase() ?: throw IllegalArgumentException("No scheme: $url")
        // Web pages are rejected here so that NavigationController opens them outside the app.
        if (scheme == "http" || scheme == "https") throw IllegalArgumentException("Not an app url: $url")
        val params = if (uri.isHierarchical) uri.queryParameterNames.associateWith { uri.getQueryParameter(it) ?: "" } else emptyMap()
        return ParsedUrl(url, scheme, uri.authority, params)
    }

    /**
     * The generic list of the section (the class named by R.string.list_default_class); null
     * without a section.
     */
    fun getSectionFragment(swc: SectionBrief?, parsedUrl: ParsedUrl?): Fragment? {
        if (swc == null) return null
        // The section goes to the list screen whole, under BUNDLE_KEY_SECTION.
        return getFragmentX(appContext, R.string.list_default_class, Bundle().apply { putSerializable("BUNDLE_KEY_SECTION", swc) })
    }

    /**
     * cityguide://open, link and phone are handled here; any scheme other than cityguide (tel:,
     * mailto:, geo: ...) is handed to the system. True when the URL was handled.
     */
    fun handleSpecials(url: ParsedUrl, navigator: NavigationController): Boolean {
        // Any other scheme is handed off and reported as handled, so it never reaches
        // getSectionFragment.
        if (url.scheme != "cityguide") {
            // NEW_TASK is needed because the intent starts from the application context, not from
            // an activity.
            IntentUtils.startSafe(appContext, Intent(Intent.ACTION_VIEW, Uri.parse(url.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return true
        }
        // An unknown cityguide authority returns false, so the caller shows a section list for it.
        return when (url.authority) {
            "open" -> { handleOpen(url.params); true }
            "link" -> { handleLink(url.params, navigator); true }
            "phone" -> { handlePhone(url.params); true }
            else -> false
        }
    }

    /** Opens params["url"] outside the app. */
    fun handleOpen(params: Map<String, String>) {
        // Without a url parameter nothing happens.
        params["url"]?.let { IntentUtils.startSafe(appContext, IntentUtils.browseURL(it, true)) }
    }

    /** Follows params["url"] through the navigator, as if a section with that URL was chosen. */
    fun handleLink(params: Map<String, String>, navigator: NavigationController) {
        // Re-enters NavigationController.navigate, so the inner url may itself be a web page, a
        // special link or a section.
        params["url"]?.let { navigator.navigate(SectionBrief().apply { url = it }) }
    }

    /** Dials params["number"]. */
    fun handlePhone(params: Map<String, String>) {
        params["number"]?.let { IntentUtils.startSafe(appContext, IntentUtils.callPhoneNumber(it).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
}
