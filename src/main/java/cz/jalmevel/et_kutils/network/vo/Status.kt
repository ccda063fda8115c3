/*
 * Lists the states a Resource can be in. Only LOADING is unfinished, and every other value ends
 * observation in the Resource observe helpers.
 */
package cz.jalmevel.et_kutils.network.vo

enum class Status {
    SUCCESS,
    /** The server answered with an error; its body is in [Resource.message]. */
    ERROR,
    /** The server refused the request's credentials (HTTP 401). */
    ERROR_AUTHORIZATION,
    /** The server could not be reached. */
    ERROR_CONNECTION,
    LOADING
}
