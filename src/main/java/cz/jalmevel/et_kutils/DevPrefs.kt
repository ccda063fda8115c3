/*
 * Tells whether the running build is debuggable, read from the app's own flags.
 */
package cz.jalmevel.et_kutils

import android.content.pm.ApplicationInfo

object DevPrefs {
    /** True in a debuggable (development) build. */
    fun isDevOrDebug(): Boolean = appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
}
