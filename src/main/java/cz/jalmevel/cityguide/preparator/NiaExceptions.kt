package cz.jalmevel.cityguide.preparator

/**
 * A request for a signed-in identity found a token but no registration with the sign-in service.
 */
class NoRegistrationException : Exception("Chybí registrace přihlášení.")

/**
 * A request for a signed-in identity found its registration without a valid token.
 */
class NiaRegistrationException : Exception("Registrace přihlášení není platná.")
