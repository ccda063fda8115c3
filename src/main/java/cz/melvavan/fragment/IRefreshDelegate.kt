/*
 * Declares a one-method contract whose no-argument refresh behavior implementers define.
 */
package cz.melvavan.fragment

interface IRefreshDelegate {
    fun refresh()
}
