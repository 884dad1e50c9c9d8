/*
 * Stateless helpers the inbox applies to item lists. normalize drops items with invalid ids, keeps
 * one record per id and sorts the result; filter narrows by InboxFilter; newlyArrived picks items
 * that appeared since the previous sync. All of them take and return plain lists and leave state
 * to callers.
 */
package com.belvatec.remdesk.data

import com.belvatec.remdesk.api.Execution
import com.belvatec.remdesk.api.InboxItem
import com.belvatec.remdesk.nav.NotificationRoute

/**
 * Pure merge/filter logic for the merged inbox.
 */
object InboxMerge {
    /** Near-duplicate policy: for the same `id`, keep the record with the highest `seq`. */
    fun normalize(items: List<InboxItem>): List<InboxItem> {
        val byId = LinkedHashMap<String, InboxItem>()
        for (item in items) {
            // Drop items whose id isn't a valid ref.
            if (!NotificationRoute.isValidRef(item.id)) continue
            val existing = byId[item.id]
            // Ties on seq go to the later item, so for two entries with seq 3 the second one in
            // the list wins.
            if (existing == null || item.seq >= existing.seq) {
                byId[item.id] = item
            }
        }
        // Highest seq comes first, with ids ascending on ties: b(5), c(7), a(7) sort to a(7),
        // c(7), b(5).
        return byId.values.sortedWith(compareByDescending<InboxItem> { it.seq }.thenBy { it.id })
    }

    fun filter(items: List<InboxItem>, filter: InboxFilter): List<InboxItem> = when (filter) {
        InboxFilter.All -> items
        InboxFilter.NeedsYou -> items.filter { it.execution == Execution.NeedsInput }
        // "Results" = runs in a terminal state.
        InboxFilter.Results -> items.filter { it.execution in RESULT_STATES }
    }

    /**
     * Which of [current] wasn't in [previous] AND is strictly newer (by occurred instant) than the
     * last successful sync. Items with no known occurred instant count as new.
     */
    fun newlyArrived(
        previous: List<InboxItem>,
        previousSyncedAtMillis: Long?,
        current: List<InboxItem>,
    ): List<InboxItem> {
        if (previousSyncedAtMillis == null) return emptyList() // no previous sync: nothing counts as new
        val previousIds = previous.mapTo(HashSet()) { it.id }
        return current.filter { item ->
            item.id !in previousIds &&
                (item.occurredInstant?.toEpochMilli()?.let { it > previousSyncedAtMillis } ?: true)
        }
    }

    private val RESULT_STATES = setOf(Execution.Completed, Execution.Failed, Execution.Cancelled)
}
