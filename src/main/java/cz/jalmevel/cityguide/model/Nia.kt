/*
 * Moshi models for the sign-in service: the request carries only a name, the answer carries the
 * identity, and NiaJWTTokenRes wraps the token that is kept in NiaPrefs.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.JsonClass

/**
 * A registration with the sign-in service: the identity's [id] and [name]; the answer to a
 * sign-in also carries the identity's [token].
 */
@JsonClass(generateAdapter = true)
class NiaRegisterRes(val id: String, val name: String?, val token: String? = null)

/**
 * The registration request's body.
 */
@JsonClass(generateAdapter = true)
class NiaRegisterReq(val name: String)

/**
 * The signed-in identity's token, sent to the waste server.
 */
class NiaJWTTokenRes(val token: String?)
