/*
 * Four list-row widgets for the waste screens, each taking its data and callbacks as constructor
 * values and applying them to the inflated layout in bind. Rows never change what they show on
 * their own. Taps and typing only invoke callbacks, and a new state appears only when a widget
 * with new values is bound. Both text fields go through bindText, which keeps one watcher per
 * EditText in its tag, so repeated binds replace listeners instead of stacking them.
 */
package cz.jalmevel.cityguide.widget

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.annotation.StringRes
import cz.jalmevel.cityguide.R
import cz.jalmevel.cityguide.model.WasteType
import cz.jalmevel.cityguide.utils.WasteSelection
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget
import cz.jalmevel.et_kutils.widgetBase.widgets.MyDynamicWidget.DynamicViewHolder

/**
 * A notice on a tinted background; by default it asks to sign in.
 */
class WasteInfoWidget(@StringRes val messageRes: Int = R.string.waste_info_sign_in) : MyDynamicWidget<DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.widget_waste_info

    override fun bind(holder: DynamicViewHolder) {
        holder.itemView.findViewById<TextView>(R.id.textView)?.setText(messageRes)
    }
}

/**
 * A waste type with its amount and unit, and its edit (a tap on the row) and remove actions. While
 * the selection edits it, the amount field shows; its done action calls [action].
 */
class WasteTypeWidget(
    val wasteType: WasteType,
    val quantities: WasteSelection,
    val onEdit: () -> Unit,
    val onRemove: () -> Unit,
    val onInputChanged: (String) -> Unit,
    val action: () -> Unit,
    val shouldFocus: Boolean
) : MyDynamicWidget<DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.widget_waste_type

    override fun bind(holder: DynamicViewHolder) {
        val view = holder.itemView
        val id = wasteType.id
        // A type with no id, or with no entry in quantities, has no amount and shows the "none"
        // string.
        val amount = quantities.quantities[id]
        // Only one type can be in edit mode at a time, the one whose id matches editingId. A type
        // without an id never edits.
        val editing = id != null && quantities.editingId == id
        view.findViewById<TextView>(R.id.titleTextView)?.text = wasteType.name
        // trim drops the trailing space left when the unit is null.
        view.findViewById<TextView>(R.id.amountTextView)?.text =
            amount?.let { "${WasteSelection.amountText(it)} ${wasteType.unit.orEmpty()}".trim() } ?: view.context.getString(R.string.waste_amount_none)
        // Passing null removes a listener left by an earlier bind when editing is not allowed.
        view.setOnClickListener(if (quantities.canEdit) View.OnClickListener { onEdit() } else null)
        view.findViewById<View>(R.id.removeButton)?.apply {
            visibility = if (quantities.canEdit && amount != null) View.VISIBLE else View.GONE
            setOnClickListener { onRemove() }
        }
        view.findViewById<EditText>(R.id.amountEditText)?.apply {
            visibility = if (editing) View.VISIBLE else View.GONE
            hint = view.context.getString(R.string.waste_amount_hint, wasteType.unit.orEmpty())
            // Outside edit mode the field is emptied, so text typed earlier does not linger in it.
            bindText(this, if (editing) quantities.input.orEmpty() else "", onInputChanged)
            // Returning true consumes Done after calling action. Other IME actions return false
            // and keep their default handling.
            setOnEditorActionListener { _, actionId, _ -> (actionId == EditorInfo.IME_ACTION_DONE).also { if (it) action() } }
            // A bind without shouldFocus leaves focus where it is.
            if (editing && shouldFocus) requestFocus()
        }
    }
}

/**
 * The field for a new vehicle's plate with its error, and the action that adds it.
 */
class WasteVehicleInputWidget(
    val plate: String,
    val errorMessage: String?,
    val onPlateChanged: (String) -> Unit,
    val onContinue: () -> Unit
) : MyDynamicWidget<DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.widget_waste_vehicle_input

    override fun bind(holder: DynamicViewHolder) {
        val view = holder.itemView
        view.findViewById<EditText>(R.id.plateEditText)?.apply {
            bindText(this, plate, onPlateChanged)
            setOnEditorActionListener { _, actionId, _ -> (actionId == EditorInfo.IME_ACTION_DONE).also { if (it) onContinue() } }
        }
        view.findViewById<TextView>(R.id.errorTextView)?.apply {
            text = errorMessage
            visibility = if (errorMessage.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        view.findViewById<View>(R.id.addButton)?.setOnClickListener { onContinue() }
    }
}

/**
 * A vehicle's plate, selected or not; a tap selects it, and an editable one can be deleted.
 */
class WasteVehicleWidget(
    val plate: String,
    val isSelected: Boolean,
    val canEdit: Boolean,
    val onClick: () -> Unit,
    val onDelete: () -> Unit
) : MyDynamicWidget<DynamicViewHolder>() {

    override val viewLayoutId: Int = R.layout.widget_waste_vehicle

    override fun bind(holder: DynamicViewHolder) {
        val view = holder.itemView
        view.setOnClickListener { onClick() }
        // The radio button only mirrors isSelected, so a change of selection shows only after a
        // bind with new values.
        view.findViewById<RadioButton>(R.id.selectedRadioButton)?.isChecked = isSelected
        view.findViewById<TextView>(R.id.plateTextView)?.text = plate
        view.findViewById<View>(R.id.deleteButton)?.apply {
            visibility = if (canEdit) View.VISIBLE else View.GONE
            setOnClickListener { onDelete() }
        }
    }
}

/** Shows [text] in the field and reports what is typed after it, replacing the report of an earlier bind. */
private fun bindText(field: EditText, text: String, onChanged: (String) -> Unit) {
    (field.tag as? TextWatcher)?.let(field::removeTextChangedListener)
    // Setting the text only when it differs keeps the cursor where the user left it, since setText
    // moves it. The old watcher is already removed, so this set is not reported.
    if (field.text.toString() != text) field.setText(text)
    val watcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) = onChanged(s.toString())
    }
    // Added after the text is in place, so only the user's later edits reach onChanged.
    field.addTextChangedListener(watcher)
    // The tag holds the watcher so that the next bind of this field can remove it.
    field.tag = watcher
}
