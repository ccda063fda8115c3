/*
 * Renders one answer of a single-choice quiz question and reports taps on it to a delegate.
 * Callers set the choice, its display number and whether it has been picked, and bind then styles
 * the row from those values. A picked correct answer gets the accent colour and the correct icon,
 * a picked wrong one gets the wrong colour and icon, and an unpicked one stays neutral with its
 * number showing. The choice's description is revealed only once the answer is picked.
 */
package cz.melvavan.widget

import android.os.Build
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import cz.jalmevel.et_kutils.Defaults
import cz.jalmevel.et_kutils.appContext
import cz.jalmevel.et_kutils.getDp
import cz.jalmevel.et_kutils.getETColor
import cz.jalmevel.et_kutils.getETDrawable
import cz.jalmevel.et_kutils.getThemeColor
import cz.jalmevel.et_kutils.visible
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import cz.melvavan.R
import cz.melvavan.model.Choice

class QuizzSingleChoiceAnswerWidget: MyNoIdDynamicWidget<MyDynamicWidget.DynamicViewHolder>() {
    /**
     * Receives clicks on this answer; it may stay null, in which case clicks do nothing.
     */
    private var delegate: IQuizzSingleChoiceAnswerWidgetDelegate? = null
    private var choice: Choice? = null
    /**
     * Whether this answer has been picked; bind reads it to choose between neutral, correct and
     * wrong styling.
     */
    private var checked = false
    /**
     * Text shown in the number badge while the answer is unpicked.
     */
    private var number: String = ""

    override var paddingTopPx: Int? = getDp(8)
    override var paddingBottomPx: Int? = getDp(8)
    override val viewLayoutId: Int = R.layout.widget_quizz_answer

    fun getChoice(): Choice? = choice
    fun setChoice(v: Choice?) { choice = v }

    fun getChecked(): Boolean = checked
    fun setChecked(v: Boolean) { checked = v }

    fun getNumber(): String = number
    fun setNumber(v: String) { number = v }

    fun getDelegate(): IQuizzSingleChoiceAnswerWidgetDelegate? = delegate
    fun setDelegate(v: IQuizzSingleChoiceAnswerWidgetDelegate?) { delegate = v }

    override fun bindDefault(holder: MyDynamicWidget.DynamicViewHolder)
    {
        // Forwards the click with this widget itself, so the delegate can tell which answer was
        // tapped.
        this.setOnClickListener {
            this.delegate?.clicked(this)
        }

        // Falls back to the library defaults for any background or padding left null.
        holder.itemView.setBackgroundColor(bgColor ?: Defaults.backgroundColor)

        holder.itemView.findViewById<LinearLayout>(R.id.contentLinearLayout).setPadding(
            paddingLeftPx ?: Defaults.paddingLeft,
            paddingTopPx ?: Defaults.paddingTop,
            paddingRightPx ?: Defaults.paddingRight,
            paddingBottomPx ?: Defaults.paddingBottom
        )

        if (this.onClickListener != null) {
            // View.foreground exists only from API 23, so older devices get the click listener but
            // no ripple.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val outValue = TypedValue()
                // Resolves the theme's selectable background attribute to a drawable resource and
                // uses it as the touch feedback overlay.
                holder.itemView.context.theme?.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
                holder.itemView.foreground = ContextCompat.getDrawable(holder.itemView.context, outValue.resourceId)
            }

            holder.itemView.setOnClickListener(onClickListener)
        }
    }

    override fun bind(holder: MyDynamicWidget.DynamicViewHolder)
    {
        holder.itemView.findViewById<TextView>(R.id.titleTextView).setText(this.choice?.value)

        // The safe call leaves a layout without a subtitle view unaffected. The description
        // appears only once the answer is picked and has non-blank text, so a null, empty or
        // whitespace-only description stays hidden.
        holder.itemView.findViewById<TextView>(R.id.subtitleTextView)?.also {
            visible(it, choice?.description.isNullOrBlank().not() && checked)
        }

        holder.itemView.findViewById<TextView>(R.id.subtitleTextView)?.also {
            it.setText(this.choice?.description)
        }



        holder.itemView.findViewById<TextView>(R.id.numberTextView).setText(number)

        // Handles a correct pick and returns early, so the wrong or neutral styling below cannot
        // override it.
        if (checked && choice?.isCorrect == true)
        {
            holder.itemView.findViewById<TextView>(R.id.titleTextView).setTextColor(getThemeColor(appContext, R.attr.colorAccent))
            holder.itemView.findViewById<CardView>(R.id.cardView).setCardBackgroundColor(getThemeColor(appContext, R.attr.colorAccent))
            holder.itemView.findViewById<AppCompatImageView>(R.id.iconImageView).setImageDrawable(getETDrawable(appContext, R.drawable.kviz_vyplneno_spravne))
            visible(holder.itemView.findViewById<AppCompatImageView>(R.id.iconImageView), true)
            // Here checked is always true, so the number badge is hidden and the icon takes its
            // place.
            visible(holder.itemView.findViewById<TextView>(R.id.numberTextView), checked.not())
            return
        }

        if (checked)
        {
            holder.itemView.findViewById<TextView>(R.id.titleTextView).setTextColor(getETColor(appContext, R.color.wrongColor))
            holder.itemView.findViewById<CardView>(R.id.cardView).setCardBackgroundColor(getETColor(appContext, R.color.wrongColor))
            holder.itemView.findViewById<AppCompatImageView>(R.id.iconImageView).setImageDrawable(getETDrawable(appContext, R.drawable.kviz_vyplneno_spatne))
            visible(holder.itemView.findViewById<AppCompatImageView>(R.id.iconImageView), true)
        }
        else
        {
            visible(holder.itemView.findViewById<AppCompatImageView>(R.id.iconImageView), false)
            holder.itemView.findViewById<TextView>(R.id.titleTextView).setTextColor(getETColor(appContext, R.color.black))
            holder.itemView.findViewById<CardView>(R.id.cardView).setCardBackgroundColor(getThemeColor(appContext, R.attr.gray))
        }

        // Shared by the wrong and neutral branches, so the number shows only while the answer is
        // unpicked.
        visible(holder.itemView.findViewById<TextView>(R.id.numberTextView), checked.not())
    }
}
