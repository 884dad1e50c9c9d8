/*
 * Carries a session reply decoded from JSON by kotlinx.serialization.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode without error.
 */
@Serializable
data class SessionResponse(
    @SerialName("api_version") val apiVersion: Int = 0,
    val subject: String = "",
    @SerialName("server_time") val serverTime: String = "",
    val push: PushDto = PushDto(),
)
