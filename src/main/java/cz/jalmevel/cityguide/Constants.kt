/*
 * Keys of the extras a notification's deep-link intent carries: the target item by guid, URL or
 * type, its title and body, a ticket or survey id, and the notification's own id.
 */
package cz.jalmevel.cityguide

/**
 * Intent extra keys of a notification's deep link; MainActivity reads the same keys.
 */
const val DEEPLINK_ITEM_BODY = "DEEPLINK_ITEM_BODY"
const val DEEPLINK_ITEM_GUID = "DEEPLINK_ITEM_GUID"
const val DEEPLINK_ITEM_TITLE = "DEEPLINK_ITEM_TITLE"
const val DEEPLINK_ITEM_TYPE = "DEEPLINK_ITEM_TYPE"
const val DEEPLINK_ITEM_URL = "DEEPLINK_ITEM_URL"
const val DEEPLINK_SURVEY_ID = "DEEPLINK_SURVEY_ID"
const val DEEPLINK_TICKET_ID = "DEEPLINK_TICKET_ID"
const val NOTIFICATION_ID = "NOTIFICATION_ID"
