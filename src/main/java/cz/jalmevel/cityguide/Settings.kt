package cz.jalmevel.cityguide

import cz.jalmevel.cityguide.config.Config

/**
 * The app's settings (its own subclass of the framework's Config).
 */
val c: Config by lazy { cz.melvavan.Config() }

/**
 * Values the framework reads from remote configuration, with the defaults used when nothing
 * was fetched.
 */
object RC {
    /**
     * Prepended to site-relative links ("/..."); empty leaves them as they are.
     */
    var defaultAbsoluteBaseUrl: String = ""
    var hasLeaveAppDialog: Boolean = false
    var general: General = General()

    class General(var customerId: Int = c.customerId)
}
