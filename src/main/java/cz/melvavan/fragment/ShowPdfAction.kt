/*
 * A no-argument callback that passes its attribute to PdfUtils.showPdf.
 */
package cz.melvavan.fragment

import cz.jalmevel.cityguide.preparator.Attribute
import cz.jalmevel.cityguide.utils.PdfUtils

internal class ShowPdfAction(private val attr: Attribute) : Function0<Unit> {
    override fun invoke() {
        PdfUtils.showPdf(attr)
    }
}
