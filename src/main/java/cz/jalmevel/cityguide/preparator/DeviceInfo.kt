/*
 * Adds headers describing the device and the app to a request builder; header replaces any earlier
 * value of the same name.
 */
package cz.jalmevel.cityguide.preparator

import android.os.Build
import cz.jalmevel.et_kutils.appContext
import okhttp3.Request

/**
 * The device's own facts as headers of a request to the notification server: maker, model,
 * Android version and the app's version.
 */
fun addDeviceInfo(builder: Request.Builder) {
    builder.header("DeviceManufacturer", Build.MANUFACTURER)
    builder.header("DeviceModel", Build.MODEL)
    builder.header("OsVersion", Build.VERSION.RELEASE)
    // versionName can be null, and then an empty string is sent.
    builder.header("AppVersion", appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName ?: "")
}
