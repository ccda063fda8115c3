/*
 * Holds the app-wide settings: c, the app's Config created on first read, and RC, the
 * remote-configurable values whose defaults apply until something sets them.
 */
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
    /**
     * Default of NavigationController.navigate's withLeaveDialog. It is read at each call, so a
     * later change takes effect at once.
     */
    var hasLeaveAppDialog: Boolean = false
    var general: General = General()

    /**
     * The sign-in service's settings; signing in is offered only when none is blank.
     */
    var nia: Nia = Nia()

    /**
     * The default customer id comes from c, so constructing General creates c if it does not exist
     * yet.
     */
    class General(var customerId: Int = c.customerId)

    class Nia(
        var serviceProviderBaseUrl: String? = null,
        var serviceProviderUrl: String? = null,
        /** Where the sign-in service registers an identity and issues its token. */
        var loginBaseUrl: String? = null,
        var baseUrl: String? = null,
        var publicKey: String? = null
    )
}
