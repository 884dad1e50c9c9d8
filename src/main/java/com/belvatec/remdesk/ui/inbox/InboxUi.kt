/*
 * Holds one immutable snapshot of the inbox screen: the items to show, their counts, the active
 * filter, read ids, last sync time, loading and failure flags, and banner conditions.
 */
package com.belvatec.remdesk.ui.inbox

import com.belvatec.remdesk.api.ApiError
import com.belvatec.remdesk.api.InboxItem
import com.belvatec.remdesk.data.InboxFilter

/**
 * Defaults describe the screen before any load: nothing shown, zero counts, the All filter, no
 * failure and everLoaded false.
 */
data class InboxUi(
    val visible: List<InboxItem> = emptyList(),
    val totalCount: Int = 0,
    val needsInputCount: Int = 0,
    val filter: InboxFilter = InboxFilter.All,
    val readIds: Set<String> = emptySet(),
    val syncedAtMillis: Long? = null,
    val everLoaded: Boolean = false,
    val refreshing: Boolean = false,
    /** True during a user pull-to-refresh, as opposed to [refreshing]. */
    val pullRefreshing: Boolean = false,
    val failure: ApiError? = null,
    val hasMore: Boolean = false,
    val sourcesUnavailable: List<String> = emptyList(),
    /** True when notifications are off. */
    val notificationsOff: Boolean = false,
    /** True when push notifications aren't configured. */
    val pushNotConfigured: Boolean = false,
)
