/*
 * Callbacks for the diary menu's add, export and edit actions.
 */
package cz.melvavan.widget

interface IDiaryMenuWidget {
    fun add()
    fun export()
    fun edit()
}
