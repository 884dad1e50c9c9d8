package com.belvatec.remdesk.nav

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Serialized pending navigation target: the result ref and when it was recorded.
@Serializable
internal data class PendingDestination(
    val ref: String,
    @SerialName("created_at") val createdAt: Long,
)
