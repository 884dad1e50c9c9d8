/*
 * Settings persisted under the SerialName keys; a key that is absent when decoding takes the
 * default shown.
 */
package com.belvatec.remdesk.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable internal data class StoredSettings(
    @SerialName("background_check") val backgroundCheck: Boolean = true,
    // True once the notification permission has been asked for.
    @SerialName("notification_permission_asked") val notificationPermissionAsked: Boolean = false,
)
