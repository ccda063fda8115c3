/*
 * Keeps an editable text value in the widget itself, outside the view, so the text survives view
 * recycling. bind writes the value into the field and then watches for edits. Each edit updates
 * textValue and is passed to the delegate.
 */
package cz.melvavan.widget

import android.text.Editable
import android.text.TextWatcher
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder
import cz.jalmevel.et_kutils.widgetBase.widgets.MyNoIdDynamicWidget
import cz.melvavan.R
import cz.melvavan.view.MelvavanEditText

class EditTextWidget : MyNoIdDynamicWidget<DynamicViewHolder>() {

    var textValue: String? = null
    var delegate: IEditTextWidgetDelegate? = null

    override fun getViewLayoutId(): Int = R.layout.widget_edit_text

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.findViewById<MelvavanEditText>(R.id.editText).apply {
            // The watcher is added only after setText, so writing the stored text into the field
            // is not reported back to the delegate.
            this.clearTextChangedListeners()
            this.setText(textValue)
            this.setTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // A null Editable stores null. The delegate gets the same value that is now
                    // held in textValue.
                    textValue = s?.toString()
                    delegate?.textChanged(textValue)
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
            })
        }
    }

    /**
     * Returns the stored value rather than reading the view, so it works even when no holder is
     * bound.
     */
    fun getText(): String? {
        return textValue
    }

}
