/*
 * Serializable entry pairing an indexed title and note with an image path.
 */
package cz.melvavan.model

import java.io.Serializable

data class Diary(
        var index: Int?,
        var imagePath: String?,
        var title: String?,
        var note: String?
) : Serializable
