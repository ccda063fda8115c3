package cz.jalmevel.cityguide

import android.app.Application
import androidx.work.Configuration
import cz.jalmevel.cityguide.preparator.PreparatorDatabase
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
    }

    companion object {
        /**
         * The imported tour, opened in onCreate.
         */
        lateinit var database: PreparatorDatabase
    }
}

val DB: PreparatorDatabase
    get() = App.database
