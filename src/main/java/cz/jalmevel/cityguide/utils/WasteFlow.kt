/*
 * Holds the view-free logic of the waste hand-in flow. It decides who may go on, edits the amount
 * of each waste type, keeps the vehicle plates, and chooses between the current state and a
 * prepared submission. It also groups opening hours for display and fixes the order of screens
 * when a prepared submission is reopened. WasteAccess reads NiaPrefs. WasteSelection and
 * WasteVehicles are mutable editors whose read-only mode turns every change into a no-op. The
 * other objects are stateless and produce WasteFlowState values or display rows.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.model.WasteFlowState
import cz.jalmevel.cityguide.model.WasteOpeningHour
import cz.jalmevel.cityguide.model.WasteSubmission
import cz.jalmevel.cityguide.model.WasteType
import java.math.BigDecimal

/**
 * Who may hand in waste: the signed-in identity, with the yard's consent.
 */
object WasteAccess {

    /** The signed-in identity's id; null when nobody is signed in. */
    fun currentOwner(): String? =
        NiaPrefs.getNiaRegRes()?.id?.takeIf { !NiaPrefs.getNiaJWTTokenRes()?.token.isNullOrBlank() }

    /** A hand-in may go on when signed in, the yard grants access and nothing else is running. */
    fun canContinue(token: String?, canAccess: Boolean?, busy: Boolean): Boolean =
        !busy && !token.isNullOrBlank() && canAccess == true

    /** A request is made for an identity (and may find its session expired) when any part of one is stored. */
    fun useAuthenticatedRequest(token: String?, hasRegistration: Boolean): Boolean =
        !token.isNullOrBlank() || hasRegistration
}

/**
 * The editor of a hand-in's waste: the amount of each type, one type edited at a time. An amount
 * is a number above zero ("2,5" or "2.5"); a wrong one is dropped when the editing ends. A
 * read-only selection ([canEdit] false) changes nothing.
 */
class WasteSelection(val types: List<WasteType>, quantities: Map<String, Double>, val canEdit: Boolean) {

    /**
     * A copy, so edits never change the caller's map; LinkedHashMap keeps the order in which types
     * were given or added. The quantities getter hands out a fresh copy each time for the same
     * reason.
     */
    private val amounts = LinkedHashMap(quantities)

    /** The amount of each chosen type, by the type's id. */
    val quantities: Map<String, Double> get() = LinkedHashMap(amounts)

    /** The type being edited, and the text typed for it. */
    var editingId: String? = null
        /**
         * The setters are private, so only edit, finishEditing and remove move the editor between
         * types.
         */
        private set
    var input: String? = null
        private set

    /** Opens the type's editor with its amount, ending the one open before. */
    fun edit(id: String) {
        // An unknown id, or a read-only selection, is ignored and leaves the open editor as it is.
        if (!canEdit || types.none { it.id == id }) return
        // Closing the previous editor first stores its typed amount when it is valid. Without
        // this, switching types would lose what was typed.
        finishEditing()
        editingId = id
        // The stored amount is shown in Czech form, so 2.5 appears as "2,5"; a type with no amount
        // opens with an empty field.
        input = amounts[id]?.let(::amountText).orEmpty()
    }

    fun updateInput(text: String) {
        // Text arriving while no editor is open is dropped.
        if (editingId != null) input = text
    }

    /** Closes the editor, keeping the typed amount when it is right. */
    fun finishEditing() {
        val id = editingId ?: return
        // An invalid input keeps the previous amount rather than removing it: typing "abc" over
        // 2.5 leaves 2.5. The editor closes either way.
        parse(input)?.let { amounts[id] = it }
        editingId = null
        input = null
    }

    /**
     * This skips finishEditing, so text typed for the removed type is discarded, not saved back.
     */
    fun remove(id: String) {
        if (!canEdit) return
        amounts.remove(id)
        if (editingId == id) {
            editingId = null
            input = null
        }
    }

    /** Something is chosen, and the amount being typed, if any, is right. */
    fun canConfirm(): Boolean =
        if (editingId != null) parse(input) != null else amounts.isNotEmpty()

    companion object {
        /** The types that can be chosen: those with an id, each once. */
        fun availableTypes(types: List<WasteType>): List<WasteType> =
            types.filter { !it.id.isNullOrBlank() }.distinctBy { it.id }

        /** An amount as typed in Czech: 2.5 is "2,5", 3.0 is "3". */
        fun amountText(amount: Double): String =
            BigDecimal.valueOf(amount).stripTrailingZeros().toPlainString().replace('.', ',')

        // The comma becomes a dot, so "2,5" parses as 2.5. Zero, negatives, NaN and infinity give
        // null, so "0" and "-1" are rejected.
        private fun parse(text: String?): Double? =
            text?.trim()?.replace(',', '.')?.toDoubleOrNull()?.takeIf { it > 0 && it.isFinite() }
    }
}

/**
 * The owner's vehicles by plate and the one the waste comes in. Plates are kept normalised; a
 * read-only list ([canEdit] false) changes nothing.
 */
class WasteVehicles(private val values: MutableList<String>, selected: String?, val canEdit: Boolean) {

    enum class AddResult { EMPTY, DUPLICATE, ADDED }

    val plates: List<String> get() = values.toList()

    /**
     * A preselected plate that is not in the list starts out as null.
     */
    var selected: String? = selected?.takeIf { it in values }
        private set

    /**
     * A plate that is not in the list, or a read-only list, leaves the selection unchanged.
     */
    fun select(plate: String) {
        if (canEdit && plate in values) selected = plate
    }

    /** Removes the plate; removing the selected one leaves none selected. */
    fun remove(plate: String) {
        if (!canEdit) return
        // values is the list passed in, so removals and additions also change the caller's list.
        values.remove(plate)
        if (selected == plate) selected = null
    }

    /** Adds the typed plate and selects it; null when the list is read-only. */
    fun add(input: String): AddResult? {
        if (!canEdit) return null
        // Plates are normalised before comparing, so " ab-12" counts as a duplicate of "AB12", and
        // input of only spaces or dashes counts as empty.
        val plate = normalize(input)
        return when {
            plate.isEmpty() -> AddResult.EMPTY
            plate in values -> AddResult.DUPLICATE
            else -> {
                values += plate
                selected = plate
                AddResult.ADDED
            }
        }
    }

    companion object {
        /** Letters and digits only, in capitals: " 1ab-23 45" is "1AB2345". */
        fun normalize(plate: String): String = plate.filter(Char::isLetterOrDigit).uppercase()
    }
}

/**
 * A prepared submission brought back into a hand-in.
 */
object WasteSubmissions {

    /**
     * keptCurrent is true when state is the one passed in, and false when it was rebuilt from the
     * submission.
     */
    class Resolved(val state: WasteFlowState, val keptCurrent: Boolean)

    /**
     * Missing quantities become an empty map and a null canEdit counts as false, so a restored
     * state is read-only unless the submission allows changes.
     */
    fun restore(owner: String, yardId: String, submission: WasteSubmission): WasteFlowState =
        WasteFlowState(owner, yardId, submission.quantities.orEmpty(), submission.canEdit == true, submission.licensePlate)

    /**
     * The hand-in the selection shows: the current one when there is no prepared submission or
     * the current one already holds amounts for a submission that may be changed; otherwise the
     * prepared submission.
     */
    fun selectionState(state: WasteFlowState, submission: WasteSubmission?): Resolved =
        if (submission == null || submission.id.isNullOrBlank() || (state.quantities != null && submission.canEdit == true)) {
            /**
             * For example, a current state that holds quantities, with an editable submission, is
             * kept, so amounts already chosen are not overwritten. The same state with a read-only
             * submission goes to the else branch instead.
             */
            Resolved(state, true)
        } else {
            // The owner and yard come from the current state; only the amounts, editability and
            // plate come from the submission.
            Resolved(restore(state.ownerId, state.yardId, submission), false)
        }
}

/**
 * A yard's opening hours for the screen.
 */
object WasteOpeningHours {

    class Section(val title: String, val rows: List<Row>)
    class Row(val day: String, val time: String)

    /**
     * One section per period title in the order given (rows without a title under [hoursLabel]),
     * one row per day with its times joined ("8:00–12:00, 13:00–17:00") or [closedLabel].
     */
    fun sections(hours: List<WasteOpeningHour>, closedLabel: String, hoursLabel: String): List<Section> =
        hours.filter { !it.day.isNullOrBlank() }
            .groupBy { it.title?.trim().takeUnless { t -> t.isNullOrEmpty() } ?: hoursLabel }
            .map { (title, entries) ->
                Section(title, entries.groupBy { it.day!!.trim() }.map { (day, times) ->
                    val open = times.filter { !it.open.isNullOrBlank() && !it.close.isNullOrBlank() }
                        .map { "${it.open!!.trim()}–${it.close!!.trim()}" }
                    // Entries are grouped by trimmed day in order of first appearance. Two "Po"
                    // entries, 8:00–12:00 and 13:00–17:00, give one row "8:00–12:00, 13:00–17:00".
                    // A day whose entries all lack an opening or closing time shows closedLabel.
                    Row(day, open.joinToString(", ").ifEmpty { closedLabel })
                })
            }
}

/**
 * Opens a prepared submission the way it was made: selection, vehicle and summary on top of each
 * other, the summary showing its QR code at once and going back to the yard when it is closed.
 */
object WastePreparedFlow {

    /**
     * Implemented by the UI. Each call pushes one screen, so the order of calls in open decides
     * what lies under what.
     */
    interface Navigator {
        fun openSelection(state: WasteFlowState, detailResultKey: String, vehicleResultKey: String, summaryResultKey: String, returnToYardAfterQr: Boolean)

        /** Returns the vehicle step's back stack entry id. */
        fun openVehicle(state: WasteFlowState, vehicleResultKey: String, summaryResultKey: String, returnToYardAfterQr: Boolean): Int

        fun openSummary(
            state: WasteFlowState,
            vehicleBackStackId: Int,
            selectionResultKey: String,
            summaryResultKey: String,
            openQrOnStart: Boolean,
            returnToYardAfterQr: Boolean
        )
    }

    fun open(state: WasteFlowState, selectionResultKey: String, vehicleResultKey: String, summaryResultKey: String, navigator: Navigator) {
        // The screens are opened bottom to top, and every one gets returnToYardAfterQr as true.
        navigator.openSelection(state, selectionResultKey, vehicleResultKey, summaryResultKey, true)
        // openVehicle must run before openSummary, because the summary needs the back stack entry
        // id it returns.
        val vehicleEntry = navigator.openVehicle(state, vehicleResultKey, summaryResultKey, true)
        // The summary hands its state back to the selection under the key the vehicle step uses.
        navigator.openSummary(state, vehicleEntry, vehicleResultKey, summaryResultKey, true, true)
    }
}
