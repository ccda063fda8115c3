/*
 * Persists waste-flow data in a third SharedPreferences file, shared by both objects. It holds the
 * vehicle plates of each owner, under a key built from the owner id, and one remembered prepared
 * submission with its owner and yard. Only one submission is kept at a time, and save overwrites
 * it.
 */
package cz.jalmevel.cityguide.utils

import android.content.Context
import android.content.SharedPreferences
import cz.jalmevel.cityguide.model.WasteFlowState
import cz.jalmevel.cityguide.model.WasteSubmission
import cz.jalmevel.et_kutils.appContext

/**
 * Top-level and private, so both objects below open the same file lazily and nothing else in the
 * program writes to it.
 */
private val wastePrefs: SharedPreferences by lazy {
    appContext.getSharedPreferences("cz.jalmevel.cityguide.waste", Context.MODE_PRIVATE)
}

/**
 * Each owner's vehicle plates, in the order added.
 */
object WasteVehiclePrefs {

    /**
     * Plates are stored joined by newlines, so ["1AB2345", "2CD"] is stored as "1AB2345\n2CD".
     * Empty pieces are skipped, so an empty list, stored as "", reads back empty.
     */
    fun read(ownerId: String): List<String> =
        wastePrefs.getString("PLATES_$ownerId", null)?.split('\n')?.filter { it.isNotEmpty() }.orEmpty()

    fun save(ownerId: String, plates: List<String>) =
        wastePrefs.edit().putString("PLATES_$ownerId", plates.joinToString("\n")).apply()
}

/**
 * The prepared submission last known: whose, at which yard, and its id.
 */
object WasteSubmissionPrefs {

    private const val OWNER = "SUBMISSION_OWNER"
    private const val YARD = "SUBMISSION_YARD"
    private const val ID = "SUBMISSION_ID"

    /**
     * All three keys go in one edit, so owner, yard and id always belong together.
     */
    fun save(state: WasteFlowState, submission: WasteSubmission) =
        wastePrefs.edit().putString(OWNER, state.ownerId).putString(YARD, state.yardId).putString(ID, submission.id).apply()

    /** The prepared submission's id when it is the flow owner's at the flow's yard. */
    fun preparedId(state: WasteFlowState): String? = wastePrefs.getString(ID, null)
        ?.takeIf { wastePrefs.getString(OWNER, null) == state.ownerId && wastePrefs.getString(YARD, null) == state.yardId }

    /**
     * Only the submission keys are removed; the owners' plates stay.
     */
    fun clear() = wastePrefs.edit().remove(OWNER).remove(YARD).remove(ID).apply()
}
