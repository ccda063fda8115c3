/*
 * Serializable quiz holding a nullable list of pages for Java serialization.
 */
package cz.melvavan.model

import java.io.Serializable

data class Quizz(
    var pages: List<Page>?
) : Serializable
