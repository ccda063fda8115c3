/*
 * Lists the quizzes, opens and leaves a quiz with no pages inserted straight into the database,
 * then answers the Florencie quiz and checks its colours. The inserted quiz has one attribute with
 * an empty pages array, and MelvavanListItemResolver must still resolve it to a list entry. After
 * Arno is tapped, its text and its explanation's card take the accent colour, while another
 * answer's card stays gray. card walks up the parents to the enclosing CardView.
 */
package cz.melvavan

import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import cz.jalmevel.cityguide.DB
import cz.jalmevel.cityguide.constant.ItemType
import cz.jalmevel.cityguide.model.ItemFull
import cz.jalmevel.cityguide.preparator.Attribute
import cz.melvavan.AppDriver.findText
import cz.melvavan.AppDriver.screen
import cz.melvavan.AppDriver.tap
import cz.melvavan.AppDriver.waitUntil
import cz.melvavan.fragment.QuizzFragment
import cz.melvavan.fragment.QuizzListFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuizzAnswerTest {

    private val server = AppDriver.server

    @Test
    fun aRightAnswerShowsInTheAppThemesAccentWithItsExplanation() {
        val activity = AppDriver.loggedIn()
        // a quiz without pages is listed, and opens and closes empty
        val empty = ItemFull().apply { guid = 409; sectionGuid = 40; type = ItemType.QUIZZ.value; title = "Prázdný kvíz" }
        empty.attributes = listOf(Attribute().apply { guid = 4091; itemGuid = 409; value = """{"pages":[]}""" })
        // Inserted on Dispatchers.IO, items before attributes.
        runBlocking(Dispatchers.IO) { DB.importDao().insertItems(listOf(empty)); DB.importDao().insertAttributes(empty.attributes) }
        // A non-null entry means the quiz can appear in the list.
        assertNotNull(MelvavanListItemResolver.resolve(empty, null, null))
        waitUntil { findText(activity.window.decorView, "Kvízy") != null }
        tap(activity, "Kvízy")
        waitUntil { screen(activity) is QuizzListFragment && findText(activity.window.decorView, "Florencie") != null }
        tap(activity, "Prázdný kvíz")
        waitUntil { screen(activity) is QuizzFragment }
        // Back returns to the quiz list, which must still show the other quiz.
        activity.onBackPressedDispatcher.onBackPressed()
        waitUntil { screen(activity) is QuizzListFragment && findText(activity.window.decorView, "Florencie") != null }
        tap(activity, "Florencie")
        waitUntil { screen(activity) is QuizzFragment && findText(activity.window.decorView, "Arno") != null }

        tap(activity, "Arno")
        // toInt turns the Long literal into the signed Int form in which colours are returned.
        val accent = 0xFF2E9CCA.toInt()
        waitUntil { (findText(activity.window.decorView, "Arno") as TextView).currentTextColor == accent }
        val explanation = findText(activity.window.decorView, "Arno protéká Florencií.")!!
        assertEquals(View.VISIBLE, explanation.visibility)
        assertEquals(accent, card(explanation).cardBackgroundColor.defaultColor)
        // the other answers stay on the theme's gray
        assertEquals(0xFFE6E6E6.toInt(), card(findText(activity.window.decorView, "Tibera")!!).cardBackgroundColor.defaultColor)
    }

    /**
     * Recurses through the parents, and fails with a cast error if the view has no CardView above
     * it.
     */
    private fun card(view: View): CardView = view as? CardView ?: card(view.parent as View)
}
