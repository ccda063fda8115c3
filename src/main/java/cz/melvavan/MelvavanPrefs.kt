/*
 * Keeps the app's local state in SharedPreferences: email settings, the current tour code, which
 * tours and points of interest were rated, quiz progress, diaries and tour feedback. One main
 * store holds the single values and the rated sets. Quizzes, diaries and feedback each have a
 * separate store whose name ends with rootGuid. Diaries and feedback are saved as strings made by
 * MelvavanTypeConverots, and each update reads the whole value, changes it and writes it all back.
 */
package cz.melvavan

import android.content.SharedPreferences
import cz.melvavan.model.Diary
import cz.melvavan.model.TourRating
import kotlin.collections.emptySet
import kotlin.collections.emptyList

class MelvavanPrefs {

    companion object {

        val prefs: SharedPreferences by lazy {
            cz.jalmevel.et_kutils.appContext.getSharedPreferences(
                "cz.melvavan",
                android.content.Context.MODE_PRIVATE
            )
        }
        /**
         * The name uses rootGuid as read on first access, and the lazy delegate keeps that store
         * for the rest of the process, so a later change to rootGuid does not switch stores; the
         * same holds for the diary and feedback stores below.
         */
        val prefsQuizz: SharedPreferences by lazy {
            cz.jalmevel.et_kutils.appContext.getSharedPreferences(
                "cz.melvavan.quizz.${rootGuid}",
                android.content.Context.MODE_PRIVATE
            )
        }
        val prefsDiary: SharedPreferences by lazy {
            cz.jalmevel.et_kutils.appContext.getSharedPreferences(
                "cz.melvavan.diary.${rootGuid}",
                android.content.Context.MODE_PRIVATE
            )
        }
        val prefsFeedBack: SharedPreferences by lazy {
            cz.jalmevel.et_kutils.appContext.getSharedPreferences(
                "cz.melvavan.feedback.${rootGuid}",
                android.content.Context.MODE_PRIVATE
            )
        }
        val melvavanTypeConverots: MelvavanTypeConverots by lazy { MelvavanTypeConverots() }

        private const val ROOT_GUID = "ROOT_GUID"
        private const val RATED_POIS = "RATED_POIS"
        private const val RATED_TOURS = "RATED_TOURS"
        private const val TOUR_CODE = "TOUR_CODE"
        private const val EMAIL = "EMAIL"
        private const val DIARY = "DIARY"
        private const val FEEDBACK = "FEEDBACK"
        private const val FORCE_EMAIL = "FORCE_EMAIL"

        /**
         * Clears all four stores. Touching the lazy stores opens any not yet opened under the
         * current rootGuid; apply() changes memory at once and writes to disk in the background.
         */
        fun deleteAll() {

            prefs.edit().clear().apply()

            prefsQuizz.edit().clear().apply()

            prefsDiary.edit().clear().apply()

            prefsFeedBack.edit().clear().apply()

        }

        /**
         * Loads the whole map, replaces any entry under tourRating.key and saves the map again, so
         * only the last rating for a key is kept.
         */
        fun setFeedback(tourRating: TourRating) {
            val curFeedBack = getFeedback()
            curFeedBack[tourRating.key] = tourRating
            prefsFeedBack.edit().apply {
                putString(FEEDBACK, MelvavanTypeConverots().feedbackToStr(curFeedBack))
                apply()
            }
        }

        /**
         * A missing value, or one the converter turns into null, gives a new empty map.
         */
        fun getFeedback(): MutableMap<String, TourRating> =
            MelvavanTypeConverots().feedbackFromStr(
                prefsFeedBack.getString(FEEDBACK, null)
            ) ?: mutableMapOf()

        var forceEmail: String?
            set(email) {
            prefs.edit().apply {
                putString(FORCE_EMAIL, email)
                apply()
            }
        }

            get() {
            return prefs.getString(FORCE_EMAIL, null)
        }

        fun setEmail(email: String) {
            prefs.edit().apply {
                putString(EMAIL, email)
                apply()
            }
        }

        fun getEmail(): String {
            return prefs.getString(EMAIL, "")!!
        }

        /**
         * Adds the code to the stored set and writes it back; adding a code that is already there
         * changes nothing.
         */
        public fun setRatedTours(code: String) {
            val ratedTours = getRatedTours()
            ratedTours.add(code)

            prefs.edit().apply {
                putStringSet(RATED_TOURS, ratedTours)
                apply()
            }

        }

        public fun isActualTourRated(): Boolean {
            return getRatedTours().contains(tourCode)
        }

        /**
         * Copies the stored set into a new HashSet so callers can add to it without changing the
         * instance SharedPreferences returned.
         */
        public fun getRatedTours(): HashSet<String> {
            val ratedTours = HashSet<String>()
            ratedTours.addAll(
                prefs.getStringSet(RATED_TOURS, emptySet())!!
            )
            return ratedTours
        }

        public var tourCode: String?
            set(code) {
            prefs.edit().apply {
                putString(TOUR_CODE, code)
                apply()
            }
        }

            get() {
            return prefs.getString(TOUR_CODE, null)
        }

        public fun setRatedPois(poiId: String) {
            val ratedPois = getRatedPois()
            ratedPois.add(poiId)

            prefs.edit().apply {
                putStringSet(RATED_POIS, ratedPois)
                apply()
            }
        }

        public fun isPoiRated(poiId: String): Boolean {
            val ratedPois = getRatedPois()
            return ratedPois.contains(poiId)
        }

        public fun getRatedPois(): HashSet<String> {
            val ratedPois = HashSet<String>()
            ratedPois.addAll(
                prefs.getStringSet(RATED_POIS, emptySet())!!
            )

            return ratedPois
        }

        /**
         * Returns -1 when never set, and then the quiz, diary and feedback store names end in -1.
         */
        public var rootGuid: Long
            set(guid) {
            prefs.edit().apply {
                putLong(ROOT_GUID, guid)
                apply()
            }
        }

            get() {
            return prefs.getLong(ROOT_GUID, -1)
        }

        public fun getQuizzesDone(quizzGuid: Long): Int {
            return prefsQuizz.getInt(quizzGuid.toString(), 0)
        }
        public fun setQuizzDone(quizzGuid: Long, state: Int) {
            prefsQuizz.edit().apply {
                putInt(quizzGuid.toString(), state)
                apply()
            }
        }
        /**
         * Stored under "<guid>_count"; the -1 default means no result yet, so a first score of 0
         * is still saved.
         */
        public fun getQuizzRightAnswers(quizzGuid: Long): Int {
            return prefsQuizz.getInt("${quizzGuid}_count", -1)
        }
        /**
         * Keeps the best score only: with 3 stored, a count of 2 is ignored and 5 replaces it.
         */
        public fun setQuizzRightAnswers(quizzGuid: Long, count: Int) {
            if (getQuizzRightAnswers(quizzGuid) < count) {
                prefsQuizz.edit().apply {
                    putInt("${quizzGuid}_count", count)
                    apply()
                }

            }
        }
        /**
         * Null when no list is stored or the converter cannot read it. Setting writes only when
         * diariesToStr returns a string; otherwise the stored list stays as it was.
         */
        public var diaries: ArrayList<Diary>?
            get() {
            return melvavanTypeConverots.diariesFromStr(prefsDiary.getString(DIARY, null))
        }
            set(list) {
            val json = melvavanTypeConverots.diariesToStr(list)
            json?.let {
                prefsDiary.edit().apply {
                    putString(DIARY, json)
                    apply()
                }
            }
        }

        /**
         * Matches by index, not by object, removes only the first diary with that index, and saves
         * the list even when nothing matched.
         */
        public fun deleteDiary(diary: Diary) {
            val diaries = ArrayList(this.diaries ?: emptyList())
            val del = diaries.firstOrNull() {
                it.index == diary.index
            }
            del?.let {
                diaries.remove(it)
            }
            this.diaries = diaries
        }

        /**
         * With an index, the entry with that index is dropped and the edited diary is appended, so
         * it moves to the end of the list.
         */
        public fun editDiary(diary: Diary) {
            val diaries = ArrayList(this.diaries ?: emptyList())
            if (diary.index != null) {
                val del = diaries.firstOrNull() {
                    it.index == diary.index
                }
                del?.let {
                    diaries.remove(it)
                }
            } else {
                // a new diary gets the next index after the highest one in use
                diary.index = 0
                // Example: indexes 1 and 4 give 5, and an empty list gives 1; a null index counts
                // as 0.
                val max = diaries.maxByOrNull { it.index ?: 0 }
                diary.index = (max?.index ?: 0) + 1
            }

            diaries.add(diary)

            this.diaries = diaries
        }
    }
}
