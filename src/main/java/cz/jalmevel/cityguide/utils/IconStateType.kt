/*
 * Chooses between the plain and the opened look of a list entry's icon, deciding from
 * CityguidePrefsCache whether the entry's guid has been marked read.
 */
package cz.jalmevel.cityguide.utils

import cz.jalmevel.cityguide.Icon

/**
 * How a list icon is drawn: as given, or in its opened look once the user has opened the entry.
 */
enum class IconStateType {
    DEFAULT,
    OPEN;

    companion object {
        /**
         * Only the app's own asset icons have an opened look.
         */
        fun openable2(url: String?): Boolean = url?.startsWith(Icon.ASSETS) == true

        /**
         * The first call loads all read marks from the database, blocking until they are in.
         */
        fun getStateForItem(guid: Long): IconStateType =
            if (CityguidePrefsCache.isRead(guid)) OPEN else DEFAULT
    }
}
