/*
 * Serializable answer option holding one value or a list of values, plus a correctness flag.
 */
package cz.melvavan.model

import java.io.Serializable

data class Choice(
        var index: Int?,
        var value: String?,
        var values: List<String>?,
        var description: String?,
        var isCorrect: Boolean?
) : Serializable
