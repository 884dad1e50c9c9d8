/*
 * Serializable body pairing an action with an installation id; SerialName maps the snake_case JSON
 * keys to camelCase properties.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceRequest(
    val action: String,
    @SerialName("installation_id") val installationId: String,
    val platform: String?,
    @SerialName("fcm_token") val fcmToken: String?,
    @SerialName("app_version") val appVersion: String?,
)
