/*
 * Delegate with a single argument-less callback named allSelected.
 */
package cz.melvavan.widget

interface IQuizzParWidgedDelegate {
    fun allSelected()
}
