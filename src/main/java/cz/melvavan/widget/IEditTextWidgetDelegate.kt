/*
 * Callback that receives the changed text, which may be null.
 */
package cz.melvavan.widget

interface IEditTextWidgetDelegate {
    fun textChanged (text: String?)
}
