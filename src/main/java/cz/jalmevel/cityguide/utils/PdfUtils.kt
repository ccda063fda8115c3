/*
 * Opens an attribute's document by passing its url to IntentUtils.browseURL and starting the
 * result with startSafe from the application context.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.appContext

object PdfUtils {

    /**
     * Opens the attribute's PDF url in a viewer app; nothing happens without a url.
     */
    fun showPdf(attribute: Attribute) {
        attribute.url?.let { IntentUtils.startSafe(appContext, IntentUtils.browseURL(it, true)) }
    }
}
