/*
 * Turns HTML into linked text whose clicks the caller can intercept before the default opener
 * runs.
 */
package cz.jalmevel.et_kutils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.Patterns
import android.view.View
import android.widget.TextView
import androidx.core.text.HtmlCompat

object TextWidgetUtils {

    /**
     * Shows the HTML [text] in [textView] with clickable links; plain e-mail addresses become
     * mailto: links. A click goes to [onLinkClick] (url, index of the link in the text); when there
     * is none or it returns false, mailto:/tel: links open the matching app and other links a
     * Custom Tab with the toolbar colour int [toolbarColor].
     */
    fun linkifyTextViewEmails(textView: TextView, text: String, toolbarColor: Int, onLinkClick: ((String, Int) -> Boolean)?) {
        val spanned = SpannableStringBuilder(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY))
        val emails = Patterns.EMAIL_ADDRESS.matcher(spanned)
        while (emails.find()) {
            // Addresses already inside an HTML link are skipped so they are not linked twice.
            if (spanned.getSpans(emails.start(), emails.end(), URLSpan::class.java).isEmpty()) {
                spanned.setSpan(URLSpan("mailto:" + emails.group()), emails.start(), emails.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        // Sorting by start makes the index follow reading order, so for an e-mail address followed
        // by an HTML link the address is 0 and the link is 1.
        spanned.getSpans(0, spanned.length, URLSpan::class.java).sortedBy { spanned.getSpanStart(it) }.forEachIndexed { index, span ->
            val start = spanned.getSpanStart(span)
            val end = spanned.getSpanEnd(span)
            // The URLSpan is removed so that only the ClickableSpan handles the click.
            spanned.removeSpan(span)
            spanned.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // != true treats a missing handler and a false result the same way.
                    if (onLinkClick?.invoke(span.url, index) != true) open(widget.context, span.url, toolbarColor)
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        textView.text = spanned
        // LinkMovementMethod is what makes the ClickableSpans react to taps.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun open(context: Context, url: String, toolbarColor: Int) {
        if (url.startsWith("mailto:") || url.startsWith("tel:")) {
            // A context that is not an Activity gets the new-task flag from startSafe.
            IntentUtils.startSafe(context, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } else {
            ChromeTabUtils.launch(url, toolbarColor)
        }
    }
}
