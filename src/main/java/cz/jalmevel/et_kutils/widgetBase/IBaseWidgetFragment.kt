/*
 * Declares the loading call that BaseWidgetProvider2 implements by showing its progress bar.
 */
package cz.jalmevel.et_kutils.widgetBase

interface IBaseWidgetFragment {
    fun showLoading()
}
