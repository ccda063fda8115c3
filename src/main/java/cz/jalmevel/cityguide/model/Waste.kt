/*
 * Models of a waste hand-in. WasteFlowState travels between screens as a hand-written Parcelable,
 * and the Moshi classes mirror the waste server's JSON for yards, yard details and submissions.
 * Nearly every server field is nullable, so a missing JSON field reads as null instead of failing
 * the parse, while WasteSubmissionReq requires both of its fields.
 */
package cz.jalmevel.cityguide.model

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.JsonClass

/**
 * One hand-in of waste while it is being put together: whose it is, at which yard, the amount of
 * each waste type (a type's id to the amount), whether it may still be changed and the vehicle's
 * plate. The screens pass it to each other and drop it when it belongs to someone else.
 */
data class WasteFlowState(
    val ownerId: String,
    val yardId: String,
    val quantities: Map<String, Double>? = null,
    val canEdit: Boolean = true,
    val licensePlate: String? = null
) : Parcelable {

    /**
     * Matches only a non-null owner equal to ownerId at the same yard. A state of owner "a" at
     * yard "y" belongs to ("a", "y") but not to (null, "y") or ("a", "z").
     */
    fun belongsTo(owner: String?, yardId: String): Boolean = owner != null && owner == ownerId && yardId == this.yardId

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(ownerId)
        dest.writeString(yardId)
        // The map's size is written first, with -1 for a null map, so the reader can tell null
        // from empty.
        dest.writeInt(quantities?.size ?: -1)
        // Each entry is written as the id and then the amount, and the reader must follow the same
        // order.
        quantities?.forEach { (id, amount) -> dest.writeString(id); dest.writeDouble(amount) }
        dest.writeInt(if (canEdit) 1 else 0)
        dest.writeString(licensePlate)
    }

    companion object CREATOR : Parcelable.Creator<WasteFlowState> {
        override fun createFromParcel(source: Parcel): WasteFlowState {
            // A null string read back becomes an empty one, so a parcel always yields non-null
            // owner and yard ids.
            val owner = source.readString().orEmpty()
            val yard = source.readString().orEmpty()
            val size = source.readInt()
            // LinkedHashMap keeps the written order. A size of 2 reads two id/amount pairs, 0
            // gives an empty map and -1 gives null.
            val quantities = if (size < 0) null else LinkedHashMap<String, Double>().apply {
                repeat(size) { put(source.readString().orEmpty(), source.readDouble()) }
            }
            // The reads follow the write order: the quantities come before canEdit, which is read
            // as 1 for true, and the plate.
            return WasteFlowState(owner, yard, quantities, source.readInt() == 1, source.readString())
        }

        override fun newArray(size: Int) = arrayOfNulls<WasteFlowState>(size)
    }
}

/**
 * A collection yard as the waste server describes it.
 */
@JsonClass(generateAdapter = true)
class WasteYard(
    val id: String?,
    val name: String?,
    val thumbnail: WasteImage?,
    val images: List<WasteImage>?,
    val location: WasteLocation?,
    /** Text blocks JSON, shown instead of [description] when it can be read. */
    val textBlocks: String?,
    val description: String?,
    val openingHours: List<WasteOpeningHour>?,
    val wasteTypes: List<WasteType>?,
    val contactName: String?,
    val contactPhone: String?,
    val contactEmail: String?
)

@JsonClass(generateAdapter = true)
class WasteImage(val url: String?)

@JsonClass(generateAdapter = true)
class WasteLocation(val place: String?)

/**
 * A day's opening time ([open] to [close], e.g. "8:00"); a day without them is closed. [title]
 * names the period it belongs to (e.g. the summer season); rows without one are the plain hours.
 */
@JsonClass(generateAdapter = true)
class WasteOpeningHour(val title: String?, val day: String?, val open: String?, val close: String?)

/**
 * A kind of waste the yard takes, measured in [unit] (e.g. "kg", "ks").
 */
@JsonClass(generateAdapter = true)
class WasteType(val id: String?, val name: String?, val unit: String?)

/**
 * The waste server's answer to a yard's detail: the yard, whether the signed-in identity may
 * hand in waste there, and the identity's prepared submission for it, if any.
 */
@JsonClass(generateAdapter = true)
class YardDetailRes(val body: YardDetailBody?)

/**
 * Each part may be absent, and canAccess and wasteSubmission are null when the server leaves them
 * out.
 */
@JsonClass(generateAdapter = true)
class YardDetailBody(val collectionYard: WasteYard?, val canAccess: Boolean?, val wasteSubmission: WasteSubmission?)

/**
 * A prepared submission: the hand-in the owner announced, shown at the yard by its [id] (a QR
 * code). [canEdit] tells whether it may still be changed.
 */
@JsonClass(generateAdapter = true)
class WasteSubmission(val id: String?, val quantities: Map<String, Double>?, val licensePlate: String?, val canEdit: Boolean?)

/**
 * Unlike WasteSubmission, both fields are required here, so a request cannot be built without an
 * amount map and a plate.
 */
@JsonClass(generateAdapter = true)
class WasteSubmissionReq(val quantities: Map<String, Double>, val licensePlate: String)

/**
 * The answer to a submission, holding the submission under body.
 */
@JsonClass(generateAdapter = true)
class WasteSubmissionRes(val body: WasteSubmission?)
