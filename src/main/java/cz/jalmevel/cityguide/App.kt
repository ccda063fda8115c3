/*
 * Starts the application: it sets the theme, the shared appContext and the database before any
 * screen runs, and then starts Firebase and the periodic push update. Screens read the database
 * through DB or App.database, which are lateinit, so onCreate must have run before they are used.
 */
package cz.jalmevel.cityguide

import android.app.Application
import androidx.work.Configuration
import com.google.firebase.FirebaseApp
import cz.jalmevel.cityguide.preparator.PreparatorDatabase
import cz.jalmevel.cityguide.utils.PushNotificationService
import cz.jalmevel.et_kutils.appContext

open class App : Application(), Configuration.Provider {

    /** WorkManager starts on first use with this (library start-up providers do not run here). */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // The application's theme (the manifest's), so that colours read from appContext's theme resolve
        setTheme(applicationInfo.theme)
        appContext = this
        database = PreparatorDatabase.build(this)
        // Firebase from the app's google-services values (FirebaseInitProvider does not run here either)
        FirebaseApp.initializeApp(this)
        // Called last, once the database and Firebase have been set up.
        PushNotificationService.callPeriodicalUpdate()
    }

    companion object {
        /**
         * The imported tour, opened in onCreate.
         */
        lateinit var database: PreparatorDatabase
    }
}

/**
 * Shorthand for App.database. Reading it before App.onCreate throws, because the property is
 * lateinit.
 */
val DB: PreparatorDatabase
    get() = App.database
