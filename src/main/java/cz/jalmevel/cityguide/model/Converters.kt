/*
 * Turns PathValue and Date into plain column types and back, mapping null to null in both
 * directions.
 */
package cz.jalmevel.cityguide.model

import androidx.room.TypeConverter
import java.util.Date

/**
 * Room column conversions of the tour models.
 */
class Converters {
    /**
     * A PathValue whose value is null is stored as null and reads back as a null PathValue, not as
     * a PathValue holding null.
     */
    @TypeConverter
    fun pathToString(path: PathValue?): String? = path?.value

    @TypeConverter
    fun stringToPath(value: String?): PathValue? = value?.let { PathValue(it) }

    /**
     * Dates are kept as epoch milliseconds.
     */
    @TypeConverter
    fun dateToLong(date: Date?): Long? = date?.time

    @TypeConverter
    fun longToDate(time: Long?): Date? = time?.let { Date(it) }
}
