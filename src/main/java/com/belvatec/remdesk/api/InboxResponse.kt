/*
 * Models the JSON body of an inbox response, decoded with kotlinx.serialization, where each
 * SerialName maps a snake_case key to its camelCase property.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a body that omits any key still decodes.
 */
@Serializable
data class InboxResponse(
    val items: List<InboxItem> = emptyList(),
    @SerialName("next_since") val nextSince: Long = 0,
    @SerialName("server_time") val serverTime: String = "",
    @SerialName("needs_action") val needsAction: Int = 0,
    @SerialName("has_more") val hasMore: Boolean = false,
    // Names of sources the server reports as unavailable; empty when absent.
    @SerialName("sources_unavailable") val sourcesUnavailable: List<String> = emptyList(),
)
