/*
 * Converts a quiz, a list of diaries, an error response and a map of tour ratings to and from JSON
 * strings, all through one shared Moshi instance. Each method builds its Type and asks Moshi for
 * an adapter on every call. Readers return null for a null input string. Because moshi is a
 * nullable var, every method also returns null while it is set to null. The methods need no
 * particular call order.
 */
package cz.melvavan

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import cz.melvavan.model.BaseResponse
import cz.melvavan.model.Choice
import cz.melvavan.model.Diary
import cz.melvavan.model.Element
import cz.melvavan.model.Page
import cz.melvavan.model.Quizz
import cz.melvavan.model.QuizzType
import cz.melvavan.model.TourRating
import java.io.IOException

class MelvavanTypeConverots {

    /**
     * Shared by every converter; the Kotlin reflection factory lets Moshi map Kotlin classes by
     * their constructor parameters.
     */
    var moshi: Moshi? = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    fun quizzFromStr(str: String?): Quizz? {
        if (str == null) return null

        val type = Types.newParameterizedType(Quizz::class.java, Page::class.java, Element::class.java, Choice::class.java, QuizzType::class.java)
        val adapter = moshi?.adapter<Quizz>(type)

        return adapter?.fromJson(str)
    }

    fun quizzToStr(quizz: Quizz): String? {
        val type = Types.newParameterizedType(Quizz::class.java, Page::class.java, Element::class.java, Choice::class.java, QuizzType::class.java)
        val adapter = moshi?.adapter<Quizz>(type)

        return adapter?.toJson(quizz)
    }

    fun diariesFromStr(str: String?): ArrayList<Diary>? {
        if (str == null) return null

        val type = Types.newParameterizedType(List::class.java, Diary::class.java)
        val adapter = moshi?.adapter<List<Diary>>(type)

        // A JSON null yields an empty ArrayList rather than null, as does a missing adapter, so
        // this method returns null only when str is null.
        return ArrayList(adapter?.fromJson(str) ?: emptyList())
    }

    fun diariesToStr(list: ArrayList<Diary>?): String? {
        val type = Types.newParameterizedType(List::class.java, Diary::class.java)
        val adapter = moshi?.adapter<List<Diary>>(type)

        // A null list is passed on as null, which the adapter writes as the JSON literal null.
        return adapter?.toJson(list?.toList())
    }

    @Throws(IOException::class)
    fun errorFromStr(str: String?): BaseResponse? {
        if (str == null) return null

        val type = Types.newParameterizedType(BaseResponse::class.java, Boolean::class.javaObjectType, String::class.java)
        val adapter = moshi?.adapter<BaseResponse>(type)

        return adapter?.fromJson(str)
    }

    fun feedbackToStr(map: Map<String, TourRating>): String? {
        val type = Types.newParameterizedType(Map::class.java, String::class.java, TourRating::class.java)
        val adapter = moshi?.adapter<Map<String, TourRating>>(type)

        return adapter?.toJson(map)
    }

    fun feedbackFromStr(str: String?): MutableMap<String, TourRating>? {
        if (str == null) return null

        val type = Types.newParameterizedType(Map::class.java, String::class.java, TourRating::class.java)
        val adapter = moshi?.adapter<Map<String, TourRating>>(type)
        // The parsed map is copied into a mutable map so callers can add or replace ratings by
        // key.
        return adapter?.fromJson(str)?.toMutableMap()
    }

}
