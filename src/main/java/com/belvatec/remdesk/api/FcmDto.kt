/*
 * Serializable FCM settings from the server; SerialName maps the snake_case keys to camelCase
 * properties, and missing keys decode as disabled and empty.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FcmDto(
    val enabled: Boolean = false,
    @SerialName("project_id") val projectId: String = "",
    @SerialName("application_id") val applicationId: String = "",
    @SerialName("api_key") val apiKey: String = "",
    @SerialName("sender_id") val senderId: String = "",
)
