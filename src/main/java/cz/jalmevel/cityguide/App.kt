package cz.jalmevel.cityguide

import android.app.Application
import cz.jalmevel.cityguide.preparator.PreparatorDatabase
import cz.jalmevel.et_kutils.appContext

open class App : Application() {

    override fun onCreate() {
        super.onCreate()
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
