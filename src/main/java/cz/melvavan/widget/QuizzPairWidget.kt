/*
 * Runs a pairing quiz inside a dynamic list widget: bind spreads every value of every choice of
 * the element over shuffled grid buttons, and the player taps two buttons to claim they belong to
 * the same choice. Each button's state lives only in its view tag, and redrawButtons turns those
 * tags into colors, so tags are set before it is called. A correct pair goes into
 * setOfRightAnswers and is listed by redrawUnderLine, which tells the delegate once every choice
 * has been paired. A wrong pair is shown for a second and then reset. The redraw methods reach
 * views only through the holder saved in bind.
 */
package cz.melvavan.widget

import android.graphics.Typeface
import android.os.Handler
import android.text.Html
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.children
import cz.jalmevel.et_kutils.dp
import cz.jalmevel.et_kutils.getAppContext
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import cz.melvavan.R
import cz.melvavan.model.Choice
import cz.melvavan.model.Element

class QuizzPairWidget : MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>(){

    /**
     * The four button states, stored as view tags and compared by string equality; each button
     * carries one of them at a time.
     */
    val UNSELECTED = "UNSELECTED"
    val SELECTED = "SELECTED"
    val PAIRED = "PAIRED"
    val WRONG = "WRONG"

    override val viewLayoutId: Int = R.layout.widget_quizz_pair_widget

    var element: Element? = null

    var delegate: IQuizzParWidgedDelegate? = null

    /**
     * Set by bind and read by the redraw methods, which find the grid and the answer list through
     * it.
     */
    var holder: MyDynamicWidget.DynamicViewHolder? = null

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder) {
        this.holder = holder
        val v = holder.itemView
        // A reused holder still holds the buttons and pairs of its last bind; the answers start again.
        v.findViewById<GridLayout>(R.id.contentGridLayout).removeAllViews()
        v.findViewById<LinearLayout>(R.id.rightAnswersLinearLayout).removeAllViews()
        setOfRightAnswers.clear()

        val allButtons = mutableListOf<String>()

        // Null choices or null value lists add no buttons; a choice with n values adds n buttons,
        // duplicate texts included.
        element?.choices?.forEach {
            it.values?.forEach { buttonText ->
                allButtons.add(buttonText)
            }
        }

        // Button positions then no longer follow choice order, so the two halves of a pair are not
        // placed together by default.
        allButtons.shuffle()

        allButtons.forEach { eachButton ->

            val button = AppCompatButton(v.context)
            button.text = eachButton
            button.isAllCaps = false
            // These colors are replaced by the redrawButtons call at the end of bind, which paints
            // UNSELECTED buttons gray with black text.
            button.setBackgroundColor(getAppContext().getETColor(R.color.gray))
            button.setTextColor(getAppContext().getETColor(R.color.white))
            button.textSize = 4.5f.dp
            button.typeface = Typeface.DEFAULT

            val params = GridLayout.LayoutParams()

            // Weight 1 together with width 0 makes the grid share the row width evenly, so columns
            // are equal whatever the text length.
            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f)
            params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f)

            params.setMargins(
                2.dp,
                2.dp,
                2.dp,
                2.dp
            )

            params.width = 0
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT

            button.layoutParams = params

            button.elevation = 0f

            button.tag = UNSELECTED

            // The checks run in order: a pending WRONG pair blocks every tap, a PAIRED button does
            // nothing, a SELECTED one toggles off, and an UNSELECTED one either becomes the first
            // selection or, when another is already SELECTED, completes an attempt.
            button.setOnClickListener {

                // Ignore clicks while a wrong pair is still being shown
                val wrongButton = v.findViewById<GridLayout>(R.id.contentGridLayout)?.children?.firstOrNull {
                    it.tag == WRONG
                }

                if(wrongButton != null)
                    return@setOnClickListener

                    val gridButtons = v.findViewById<GridLayout>(R.id.contentGridLayout)?.children

                    val selectedPartButton = gridButtons?.firstOrNull {
                        it.tag == SELECTED
                    } as? AppCompatButton

                    if(button.tag == PAIRED) return@setOnClickListener

                    if (button.tag == SELECTED) {
                        button.tag = UNSELECTED
                        redrawButtons()
                        return@setOnClickListener
                    }

                    if (button.tag == UNSELECTED && selectedPartButton == null) {
                        button.tag = SELECTED
                        redrawButtons()
                        return@setOnClickListener
                    }

                    // The two buttons form a pair if they hold both values of one choice, in either order
                    val matchedChoice = element?.choices?.firstOrNull {
                        (it.values?.get(0) == selectedPartButton?.text.toString() && it.values?.get(1) == button.text.toString())
                                ||
                                ((it.values?.get(1) == selectedPartButton?.text.toString() && it.values?.get(0) == button.text.toString()))
                    }

                // With choices (dog, pes) and (cat, kočka), selecting pes and then tapping dog
                // matches the first choice through the reversed test, while pes then kočka matches
                // none and takes the else branch.
                if(matchedChoice != null)
                {

                    selectedPartButton?.tag = PAIRED
                    button.tag = PAIRED
                    // The matched choice is recorded, in the order pairs are made.
                    setOfRightAnswers.add(matchedChoice)
                    redrawButtons()
                    // Called after each new pair; it is also where completion is checked.
                    redrawUnderLine()

                    return@setOnClickListener
                }
                else
                {

                    // While both buttons are WRONG, the guard at the top of the listener ignores
                    // every tap, so no new attempt can start during the delay.
                    selectedPartButton?.tag = WRONG
                    button.tag = WRONG
                    redrawButtons()

                    // Reset the wrong pair after a short delay
                    Handler().postDelayed(
                        {
                            // Runs a second later on the looper of the thread that handled the
                            // click; if bind has run again meanwhile, these buttons are no longer
                            // in the grid and the redraw only touches the new ones.
                            selectedPartButton?.tag = UNSELECTED
                            button.tag = UNSELECTED
                            redrawButtons()
                        }
                        ,
                        1000
                    )

                    return@setOnClickListener
                }

            }

            holder.itemView.findViewById<GridLayout>(R.id.contentGridLayout).addView(button)
        }

        // Gives every new button the UNSELECTED colors.
        redrawButtons()

    }

    /**
     * Rebuilds the list from scratch each time and walks setOfRightAnswers backwards, so the
     * newest pair is on top: with pairs A then B recorded, B is shown above A.
     */
    fun redrawUnderLine()
    {
        holder?.itemView?.findViewById<LinearLayout>(R.id.rightAnswersLinearLayout)?.removeAllViews()
        for (i in setOfRightAnswers.size-1 downTo 0) {
            val qz = setOfRightAnswers[i]
            val newTextView = TextView(holder?.itemView?.context)
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            params.topMargin = 16.dp
            newTextView.layoutParams = params
            newTextView.setTextColor(getAppContext().getETColor(R.color.black))
            // Each entry shows the first two values in bold, then a line break, then the choice
            // description.
            newTextView.text = Html.fromHtml("<b>" + qz.values?.get(0) + " - " + qz.values?.get(1) + "</b><br/> " + qz.description)
            holder?.itemView?.findViewById<LinearLayout>(R.id.rightAnswersLinearLayout)?.addView(newTextView)
        }

        // Fires once the recorded pairs number as many as the element's choices; with three
        // choices this happens on the third correct pair.
        if(setOfRightAnswers.size == element?.choices?.size)
        {
            delegate?.allSelected()
        }
    }

    /**
     * Cleared in bind and grows by one for each correct pair, in the order the pairs are made.
     */
    val setOfRightAnswers : ArrayList<Choice> = arrayListOf()

    /**
     * Maps each button's tag to its background and text colors; views that are not an
     * AppCompatButton, or that carry another tag, keep their colors.
     */
    fun redrawButtons()
    {

        holder?.itemView?.findViewById<GridLayout>(R.id.contentGridLayout)?.children?.forEach {
                    val b = it as? AppCompatButton
                    if(b != null && b.tag == UNSELECTED)
                    {
                        b.setBackgroundColor(getAppContext().getETColor(R.color.gray))
                        b.setTextColor(getAppContext().getETColor(R.color.black))
                    } else if(b != null && b.tag == SELECTED){
                        b.setBackgroundColor(getAppContext().getETColor(R.color.gray_darker))
                        b.setTextColor(getAppContext().getETColor(R.color.white))
                    } else if(b != null && b.tag == PAIRED){
                        b.setBackgroundColor(getAppContext().getETColor(R.color.colorAccent))
                        b.setTextColor(getAppContext().getETColor(R.color.white))
                    } else  if(b != null && b.tag == WRONG){
                        b.setBackgroundColor(getAppContext().getETColor(R.color.wrongColor))
                        b.setTextColor(getAppContext().getETColor(R.color.black))
                    }
                }

    }

}
