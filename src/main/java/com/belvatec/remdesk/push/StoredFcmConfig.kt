/*
 * Serializable holder for four FCM settings with snake_case JSON keys; internal, so PushManager
 * can read and write it.
 */
package com.belvatec.remdesk.push

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class StoredFcmConfig(
  @SerialName("project_id") val projectId: String,
  @SerialName("application_id") val applicationId: String,
  @SerialName("api_key") val apiKey: String,
  @SerialName("sender_id") val senderId: String,
)
