package cz.jalmevel.et_kutils

import android.content.Context

/**
 * The application context, set by the Application class in its onCreate.
 */
lateinit var appContext: Context
