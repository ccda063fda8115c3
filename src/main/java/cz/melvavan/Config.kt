/*
 * Subclasses the cityguide base Config to supply this app's values: the preparator data URL, the
 * push app id, the Melvavan API base URL and key, and flags for the database source, migration and
 * map component.
 */
package cz.melvavan

import cz.jalmevel.cityguide.config.SettingsCategories

class Config : cz.jalmevel.cityguide.config.Config() {
    override var preparatorUrl: String = "https://data.maker.example/data/guide/output/current/cs/"
    override var oneSignalId: String? = "YOUR_ONESIGNAL_APP_ID"

    override var useAssetsForDb: Boolean = false
    override var useOldMapComponent: Boolean = false
    /**
     * MelvavanClient.instance uses this as its Retrofit base URL.
     */
    var melvavanApi: String = "https://api.guide.example/"
    /**
     * Passed by default as the apiKey query parameter on every MelvavanClient call.
     */
    var apiKey: String = "YOUR_API_KEY"
    override var fallbackToDestructiveMigrationOfDB: Boolean = true
    override var settingsCategories = SettingsCategories(mapOf("notifikace_fb" to "Upozornění k zájezdu"))
}
