/*
 * A contact card whose fields are fixed at construction; bind writes them into the card layout.
 * The phone and e-mail lines open the dialler and the mail app through IntentUtils.startSafe. An
 * empty optional field is hidden rather than shown blank.
 */
package cz.jalmevel.cityguide.widget

import android.view.View
import android.widget.TextView
import cz.jalmevel.cityguide.R
import cz.jalmevel.et_kutils.IntentUtils
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget

/**
 * Contact card: the initials of the name, name, position, and a phone and e-mail that open the
 * dialler and the mail app.
 */
class BusinessCardWidget(
    val name: String,
    val position: String?,
    val phone: String?,
    val email: String?
) : MyNoIdDynamicWidget<DynamicViewHolder>() {

    /**
     * False by default, so each initial keeps the case it was typed in.
     */
    var allInicialsUpperCase = false

    /**
     * First letter of each word of the name, upper-cased when [allInicialsUpperCase] is set.
     */
    private fun initials(): String =
        name.split(' ').filter { it.isNotBlank() }.map { it.first() }.joinToString("").let {
            // "jan Novák" gives "jN", or "JN" with the flag set; empty pieces from repeated spaces
            // are filtered out before taking first letters.
            if (allInicialsUpperCase) it.uppercase() else it
        }

    override fun getViewLayoutId(): Int = R.layout.widget_business_card

    override fun bind(holder: DynamicViewHolder) {
        val v = holder.itemView
        v.findViewById<TextView>(R.id.initialsTextView)?.text = initials()
        v.findViewById<TextView>(R.id.titleTextView)?.text = name
        v.findViewById<TextView>(R.id.subtitleTextView)?.showText(position)
        v.findViewById<TextView>(R.id.phoneTextView)?.apply {
            showText(phone)
            // The tap uses the same value that was bound; with a null number it does nothing.
            setOnClickListener { phone?.let { IntentUtils.startSafe(context, IntentUtils.callPhoneNumber(it)) } }
        }
        v.findViewById<TextView>(R.id.emailTextView)?.apply {
            showText(email)
            setOnClickListener { email?.let { IntentUtils.startSafe(context, IntentUtils.sendEmail(it)) } }
        }
    }

    /**
     * The text is set even when it is blank, so an earlier value is replaced. A blank value also
     * hides the view so it takes no space.
     */
    private fun TextView.showText(value: String?) {
        text = value
        visibility = if (value.isNullOrBlank()) View.GONE else View.VISIBLE
    }
}
