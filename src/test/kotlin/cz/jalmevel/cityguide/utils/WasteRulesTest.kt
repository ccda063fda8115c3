/*
 * Checks the rules behind a waste hand-in without any screen. WasteSelection keeps amounts per
 * type plus the one input being edited, WasteVehicles keeps normalised plates with one selected,
 * and WasteOpeningHours groups hour rows into titled sections. WasteSubmissions decides whether a
 * prepared submission replaces the amounts in progress. Each editor takes an editable flag as its
 * last argument, and with false the tests show that edits and removals leave the state as it was.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.model.WasteFlowState
import cz.jalmevel.cityguide.model.WasteOpeningHour
import cz.jalmevel.cityguide.model.WasteSubmission
import cz.jalmevel.cityguide.model.WasteType
import cz.jalmevel.cityguide.utils.WasteVehicles.AddResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of a hand-in as the waste screens apply them. */
class WasteRulesTest {

    /**
     * The third type has a null id, so it can hold no amount, and availableTypes leaves it out.
     */
    private val types = listOf(WasteType("objemny", "Objemný odpad", "kg"), WasteType("sut", "Stavební suť", "kg"), WasteType(null, "Bez čísla", "kg"))

    @Test
    fun selectionEditsOneTypeAtATimeAndConfirmsOnlyRightAmounts() {
        // A selection with no amounts cannot be confirmed.
        val selection = WasteSelection(types, emptyMap(), true)
        assertFalse(selection.canConfirm())
        selection.edit("objemny")
        // Text that is not a number, and zero, leave confirmation off. "2,5" with a decimal comma
        // is read as 2.5 and turns it on.
        selection.updateInput("abc")
        assertFalse(selection.canConfirm())
        selection.updateInput("0")
        assertFalse(selection.canConfirm())
        selection.updateInput("2,5")
        assertTrue(selection.canConfirm())
        // Switching to another type commits the valid input of the type being left and starts the
        // new one with an empty input.
        selection.edit("sut")
        assertEquals(mapOf("objemny" to 2.5) to "", selection.quantities to selection.input)
        // finishEditing with input that is not a number stores nothing for "sut", keeps the
        // earlier amounts and ends editing.
        selection.updateInput("x")
        selection.finishEditing()
        assertEquals(mapOf("objemny" to 2.5) to null, selection.quantities to selection.editingId)
        selection.edit("objemny")
        // Editing a stored amount again shows it with a decimal comma, so 2.5 becomes "2,5".
        assertEquals("2,5", selection.input)
        // Removing the type being edited also ends editing, and with nothing left the selection
        // cannot be confirmed.
        selection.remove("objemny")
        assertEquals(emptyMap<String, Double>() to null, selection.quantities to selection.editingId)
        assertFalse(selection.canConfirm())
        assertEquals(listOf("objemny", "sut"), WasteSelection.availableTypes(types).map { it.id })

        // Read-only with a stored amount: edit and remove change nothing, and the kept amount
        // still allows confirmation.
        val readOnly = WasteSelection(types, mapOf("sut" to 3.0), false)
        readOnly.edit("sut")
        readOnly.remove("sut")
        assertEquals(mapOf("sut" to 3.0) to null, readOnly.quantities to readOnly.editingId)
        assertTrue(readOnly.canConfirm())
    }

    @Test
    fun vehiclesAreNormalisedOnceEachAndRemovingTheSelectedOneSelectsNone() {
        // normalize drops spaces and hyphens and upper-cases letters, so " 1ab-23 45" becomes
        // "1AB2345".
        assertEquals("1AB2345", WasteVehicles.normalize(" 1ab-23 45"))
        val vehicles = WasteVehicles(mutableListOf("1AB2345"), "1AB2345", true)
        // add returns EMPTY when nothing is left after normalising, and DUPLICATE when the
        // normalised plate is already listed. Otherwise it returns ADDED, appends the plate and
        // selects it.
        assertEquals(AddResult.EMPTY, vehicles.add(" - "))
        assertEquals(AddResult.DUPLICATE, vehicles.add("1ab 2345"))
        assertEquals(AddResult.ADDED, vehicles.add("2c3 4567"))
        assertEquals(listOf("1AB2345", "2C34567") to "2C34567", vehicles.plates to vehicles.selected)
        vehicles.select("1AB2345")
        // Removing the selected plate leaves no selection, rather than moving it to the remaining
        // plate.
        vehicles.remove("1AB2345")
        assertEquals(listOf("2C34567") to null, vehicles.plates to vehicles.selected)

        val readOnly = WasteVehicles(mutableListOf("1AB2345"), "1AB2345", false)
        // A read-only list gives no AddResult at all (null) and does not change.
        assertNull(readOnly.add("3D"))
        readOnly.remove("1AB2345")
        assertEquals(listOf("1AB2345") to "1AB2345", readOnly.plates to readOnly.selected)
    }

    @Test
    fun openingHoursAreSectionsOfDaysWithClosedDays() {
        // The rows cover each case. A null section falls under the fallback title, a row without
        // times prints the closed text, and a row without a day is dropped. Two rows for the same
        // day join their ranges with ", ", and each range uses an en dash.
        val hours = listOf(
            WasteOpeningHour("Léto", "Středa", "8:00", "12:00"),
            WasteOpeningHour(null, "Pondělí", "9:00", "10:00"),
            WasteOpeningHour("Léto", "Středa", "13:00", "18:00"),
            WasteOpeningHour("Léto", "Neděle", null, null),
            WasteOpeningHour("Léto", null, "8:00", "9:00")
        )
        val sections = WasteOpeningHours.sections(hours, "zavřeno", "Otevírací doba").map { s ->
            s.title to s.rows.map { it.day + " " + it.time }
        }
        assertEquals(
            listOf(
                "Léto" to listOf("Středa 8:00–12:00, 13:00–18:00", "Neděle zavřeno"),
                "Otevírací doba" to listOf("Pondělí 9:00–10:00")
            ),
            sections
        )
    }

    @Test
    fun aPreparedSubmissionIsRestoredAndReplacesTheCurrentAmountsUnlessTheyMayBeKept() {
        // restore turns a prepared submission into a flow state for the owner and yard, carrying
        // over its amounts, plate and flag.
        val submission = WasteSubmission("s1", mapOf("sut" to 100.0), "1AB2345", false)
        assertEquals(
            WasteFlowState("jana", "plana", mapOf("sut" to 100.0), false, "1AB2345"),
            WasteSubmissions.restore("jana", "plana", submission)
        )
        val current = WasteFlowState("jana", "plana", mapOf("objemny" to 5.0))
        // A submission whose flag is false replaces the current amounts, so keptCurrent is false.
        val locked = WasteSubmissions.selectionState(current, submission)
        assertEquals(mapOf("sut" to 100.0) to false, locked.state.quantities to locked.keptCurrent)
        // With the flag true, current amounts are kept. If there are none, the submission's
        // amounts are used instead, and with no submission the current state stays as it is.
        val editable = WasteSubmissions.selectionState(current, WasteSubmission("s1", mapOf("sut" to 100.0), "1AB2345", true))
        assertEquals(current to true, editable.state to editable.keptCurrent)
        val fresh = WasteSubmissions.selectionState(WasteFlowState("jana", "plana"), WasteSubmission("s1", mapOf("sut" to 1.0), null, true))
        assertEquals(mapOf("sut" to 1.0) to false, fresh.state.quantities to fresh.keptCurrent)
        assertEquals(current to true, WasteSubmissions.selectionState(current, null).let { it.state to it.keptCurrent })
    }
}
