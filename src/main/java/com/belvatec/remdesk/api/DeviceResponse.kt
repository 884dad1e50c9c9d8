/*
 * Serializable registration reply; missing fields decode as false and an empty device id.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceResponse(
    val registered: Boolean = false,
    @SerialName("device_id") val deviceId: String = "",
)
