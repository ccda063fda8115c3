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
}
