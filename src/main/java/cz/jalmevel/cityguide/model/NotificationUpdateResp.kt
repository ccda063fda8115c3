/*
 * Moshi models of nested JSON, where notifResponseBody holds deviceInfo, which holds the id. Every
 * level is nullable, so a missing part reads as null.
 */
package cz.jalmevel.cityguide.model

import com.squareup.moshi.JsonClass

/**
 * The notification server's answer to a token update: the id it knows the device by.
 */
@JsonClass(generateAdapter = true) data class NotificationUpdateResp(val notifResponseBody: NotifResponseBody?)

@JsonClass(generateAdapter = true) data class NotifResponseBody(val deviceInfo: DeviceInfo?)

@JsonClass(generateAdapter = true) data class DeviceInfo(val id: String?)
