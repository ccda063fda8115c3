/*
 * Keeps the push-notification registration values and the signed-in identity's cards in one
 * private SharedPreferences file. The file is opened on first use. Each property reads straight
 * from the file with null as the default, and writes with apply(), so a write returns before it
 * reaches disk while later reads already see the new value. Writing null removes the key, so the
 * next read gives null again.
 */
package cz.jalmevel.cityguide.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import cz.jalmevel.et_kutils.appContext

/**
 * The framework's stored values: push-notification tokens.
 */
object CityguidePrefs {

    /**
     * Lazy, so appContext is first read when a stored value is first needed rather than when the
     * object is loaded.
     */
    private val prefs: SharedPreferences by lazy {
        appContext.getSharedPreferences("cz.jalmevel.cityguide", Context.MODE_PRIVATE)
    }

    /**
     * These are the key names inside the file; renaming one leaves values already stored under the
     * old name unreachable, and reads then return null.
     */
    private const val SYNC_INSTANCE_ID_TOKEN = "SYNC_INSTANCE_ID_TOKEN"
    private const val E_ID_TOKEN = "E_ID_TOKEN"
    private const val INSTANCE_ID_TOKEN = "INSTANCE_ID_TOKEN"
    private const val CARDS = "CARDS"

    /**
     * The token last registered with the notification server.
     */
    var syncInstanceIdToken: String?
        get() = prefs.getString(SYNC_INSTANCE_ID_TOKEN, null)
        set(value) = prefs.edit().putString(SYNC_INSTANCE_ID_TOKEN, value).apply()

    /**
     * The device id the notification server gave back.
     */
    var eIdToken: String?
        get() = prefs.getString(E_ID_TOKEN, null)
        set(value) = prefs.edit().putString(E_ID_TOKEN, value).apply()

    /**
     * The current messaging token.
     */
    var instanceIdToken: String?
        get() = prefs.getString(INSTANCE_ID_TOKEN, null)
        set(value) = prefs.edit().putString(INSTANCE_ID_TOKEN, value).apply()

    /**
     * Stores the signed-in identity's cards (JSON); null forgets them, as when the identity is
     * signed out.
     */
    fun setCards(cards: String?) = prefs.edit().putString(CARDS, cards).apply()

    /**
     * The name the device is registered under.
     */
    val instanceName: String?
        get() = Build.MODEL
}
