/*
 * Holds the framework-wide settings as open properties with defaults. An app supplies a subclass,
 * c in Settings, that overrides the ones it needs, and the framework reads them through c.
 */
package cz.jalmevel.cityguide.config

/**
 * The framework's settings. An app subclasses it and overrides what differs.
 */
open class Config {
    open var preparatorUrl: String = ""
    open var oneSignalId: String? = null
    open var useAssetsForDb: Boolean = false
    open var useOldMapComponent: Boolean = false
    open var fallbackToDestructiveMigrationOfDB: Boolean = false

    /**
     * Base URL of the waste server (collection yards and prepared hand-ins); ends with "/".
     */
    open var wasteBaseUrl: String = "https://waste.maker.example/api/"

    /**
     * Base URL of the framework's own API (ratings); Retrofit needs the trailing slash.
     */
    open var clientBaseUrl: String = "https://data.maker.example/api/"

    /**
     * Base URL of the notification server (the device's messaging token), with the trailing slash.
     */
    open var notificationUrl: String = "https://notify.maker.example/api/"

    /**
     * 1 is the plain toolbar without the collapsing scroll area.
     */
    open var toolbarType: Int = 0
    /**
     * Default for RC.general's customer id.
     */
    open var customerId: Int = 0

    /**
     * The notification categories the app offers, by key; a push message is shown only when
     * its category is offered.
     */
    open var settingsCategories: SettingsCategories = SettingsCategories()
}

/**
 * Maps a category key to a string. With the empty default no category is offered, so no
 * categorised push message is shown.
 */
class SettingsCategories(val map: Map<String, String> = emptyMap())
