/*
 * Callback through which a DiaryListWidget reports that it was deleted.
 */
package cz.melvavan.widget

interface IDiaryListWidget {
    fun deleted (widget: DiaryListWidget)
}
