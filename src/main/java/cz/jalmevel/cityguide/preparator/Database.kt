/*
 * Two version constants and a Context shortcut to LocalDatabase.getDatabase(this).
 */
package cz.jalmevel.cityguide.preparator

import android.content.Context

const val DB_PREPARATOR_VERSION = 46
const val DB_LOCAL_VERSION = 14

val Context.localDB: LocalDatabase
    get() = LocalDatabase.getDatabase(this)
