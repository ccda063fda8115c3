/*
 * Opens web pages in a Custom Tab tinted with the caller's colour, launched from appContext so
 * that no Activity is needed.
 */
package cz.jalmevel.et_kutils

import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent

object ChromeTabUtils {
    /** Opens [url] in a Custom Tab whose toolbar has the colour int [toolbarColor]. */
    fun launch(url: String, toolbarColor: Int) {
        // Only the default colour scheme is set, so this toolbar colour is used in both light and
        // dark mode.
        val tab = CustomTabsIntent.Builder()
            .setDefaultColorSchemeParams(CustomTabColorSchemeParams.Builder().setToolbarColor(toolbarColor).build())
            .build()
        // Started from the application context, so it needs a task of its own.
        tab.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        tab.launchUrl(appContext, Uri.parse(url))
    }
}
