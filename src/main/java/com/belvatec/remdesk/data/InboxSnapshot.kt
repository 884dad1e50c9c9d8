package com.belvatec.remdesk.data

import com.belvatec.remdesk.api.InboxItem
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Last-known inbox together with the time it was synced. */
@Serializable
internal data class InboxSnapshot(
    @SerialName("synced_at") val syncedAt: Long = 0,
    val items: List<InboxItem> = emptyList(),
)
