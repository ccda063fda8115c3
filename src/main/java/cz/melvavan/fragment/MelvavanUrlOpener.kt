/*
 * Handles link clicks from a TextWidgetWithChromeTab and can be given to setOnLinkClick as the
 * (url, index) callback. tel: links start a call intent and mailto: links start an e-mail intent.
 * Every other link opens in a Custom Tab coloured with the widget's toolbarColor. The index is
 * never used.
 */
package cz.melvavan.fragment

import android.widget.Toast

import cz.jalmevel.cityguide.RC
import cz.jalmevel.et_kutils.ChromeTabUtils
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.widgetBase.widgets.TextWidgetWithChromeTab

/**
 * Implementing Function2<String, Int, Boolean> makes an instance usable where the (String, Int) ->
 * Boolean lambda is expected.
 */
internal class MelvavanUrlOpener(val tab: TextWidgetWithChromeTab) : Function2<String, Int, Boolean> {
    override fun invoke(url: String, index: Int): Boolean {
        try {
            if (url.startsWith("tel:")) {
                try {
                    // substring(4) strips the "tel:" prefix; any failure shows an invalid-number
                    // toast.
                    IntentUtils.startSafe(appContext, IntentUtils.callPhoneNumber(url.substring(4)))
                } catch (e: Throwable) {
                    Toast.makeText(appContext, "Číslo není platné.", Toast.LENGTH_SHORT).show()
                }
            } else if (url.startsWith("mailto:")) {
                try {
                    // substring(7) strips "mailto:"; an exception here gives the user no feedback.
                    IntentUtils.startSafe(appContext, IntentUtils.sendEmail(url.substring(7)))
                } catch (e: Exception) {
                }
            } else {
                // Site-relative paths such as "/poi/5" get RC.defaultAbsoluteBaseUrl prepended.
                if (url.startsWith("/")) {
                    ChromeTabUtils.launch(RC.defaultAbsoluteBaseUrl + url, tab.toolbarColor)
                } else {
                    ChromeTabUtils.launch(url, tab.toolbarColor)
                }
            }
        } catch (e: Throwable) {
            // Catches what the inner blocks let through: Custom Tab launch failures, and Errors
            // from the mailto branch, which only catches Exception.
            Toast.makeText(appContext, "Nelze otevřít odkaz.", Toast.LENGTH_SHORT).show()
        }
        // Always reports the link as handled, even when opening failed.
        return true
    }
}
