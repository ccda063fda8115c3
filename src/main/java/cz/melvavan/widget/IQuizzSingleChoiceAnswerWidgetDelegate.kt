/*
 * Callback receiving the QuizzSingleChoiceAnswerWidget that was clicked.
 */
package cz.melvavan.widget

interface IQuizzSingleChoiceAnswerWidgetDelegate {
    fun clicked (widget: QuizzSingleChoiceAnswerWidget)
}
