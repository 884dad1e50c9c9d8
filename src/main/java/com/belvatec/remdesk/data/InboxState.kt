package com.belvatec.remdesk.data

import com.belvatec.remdesk.api.ApiError
import com.belvatec.remdesk.api.InboxItem

/** Immutable inbox state the ViewModel publishes. */
data class InboxState(
    val items: List<InboxItem> = emptyList(),
    val syncedAtMillis: Long? = null,
    val readIds: Set<String> = emptySet(),
    val refreshing: Boolean = false,
    val everLoaded: Boolean = false,
    val hasMore: Boolean = false,
    val sourcesUnavailable: List<String> = emptyList(),
    val failure: ApiError? = null,
)
