/*
 * Stores the signed-in identity in its own SharedPreferences file, apart from CityguidePrefs, so
 * deleteAll clears only the identity. The token is kept as its bare string and rebuilt with
 * NiaJWTTokenRes's constructor on every read. The registration is kept as an id and a name, and
 * only the id decides whether one exists.
 */
package cz.jalmevel.cityguide.utils

import android.content.Context
import android.content.SharedPreferences
import cz.jalmevel.cityguide.model.NiaJWTTokenRes
import cz.jalmevel.cityguide.model.NiaRegisterRes
import cz.jalmevel.et_kutils.appContext

/**
 * The identity signed in with the sign-in service: its registration and its token.
 */
object NiaPrefs {

    private val prefs: SharedPreferences by lazy {
        appContext.getSharedPreferences("cz.jalmevel.cityguide.nia", Context.MODE_PRIVATE)
    }

    private const val TOKEN = "TOKEN"
    private const val REG_ID = "REG_ID"
    private const val REG_NAME = "REG_NAME"

    /**
     * The identity's token; null when nobody is signed in.
     */
    var niaJWTTokenRes: NiaJWTTokenRes?
        get() = prefs.getString(TOKEN, null)?.let(::NiaJWTTokenRes)
        set(value) = prefs.edit().putString(TOKEN, value?.token).apply()

    /**
     * The property already generates getNiaJWTTokenRes() on the JVM, so this function needs
     * another JVM name to avoid a signature clash.
     */
    @JvmName("niaJWTTokenResValue")
    fun getNiaJWTTokenRes(): NiaJWTTokenRes? = niaJWTTokenRes

    /**
     * The identity's registration; null when nobody is signed in.
     */
    fun getNiaRegRes(): NiaRegisterRes? =
        prefs.getString(REG_ID, null)?.let { NiaRegisterRes(it, prefs.getString(REG_NAME, null)) }

    /**
     * Both keys are written in one edit, so a null registration removes the id and the name
     * together.
     */
    fun setNiaRegRes(res: NiaRegisterRes?) =
        prefs.edit().putString(REG_ID, res?.id).putString(REG_NAME, res?.name).apply()

    /** Signs the identity out. */
    fun deleteAll() = prefs.edit().clear().apply()
}
