/*
 * Delegate with a single argument-less callback, drop, for sorting.
 */
package cz.melvavan.widget

interface IQuizzSortWidgetDelegate {
    fun drop()
}
