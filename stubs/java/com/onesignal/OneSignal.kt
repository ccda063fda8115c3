// Stand-in for the OneSignal SDK 4.x (not served by any registry here): only the members the app
// calls. The device is not registered with OneSignal in this build, so it has no device state.
package com.onesignal

object OneSignal {
    /** The device's OneSignal state; null while the device is not registered (always, here). */
    @JvmStatic
    fun getDeviceState(): OSDeviceState? = null
}

/** The device as OneSignal knows it: its user (player) id. */
class OSDeviceState(val userId: String?)
