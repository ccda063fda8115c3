/*
 * Serializable quiz element of a QuizzType with its choices; isDone starts false unless set.
 */
package cz.melvavan.model

import java.io.Serializable

data class Element(
        var type: QuizzType?,
        var name: String?,
        var description: String?,
        var choices: List<Choice>?,
        var isDone: Boolean = false
) : Serializable
