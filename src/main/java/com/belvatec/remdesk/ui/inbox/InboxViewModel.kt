/*
 * Combines the shared inbox state, the selected filter, push status, a cached notification
 * permission and a pull flag into one InboxUi stream, which stays live for five seconds after the
 * last subscriber leaves. Construction starts a cache load so the screen has items before any
 * network call. A refresh reconciles sessions in a child coroutine while it re-pulls the inbox.
 * autoRefresh goes through the same refresh path except while the failure is a kill switch.
 */
package com.belvatec.remdesk.ui.inbox

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belvatec.remdesk.AppGraph
import com.belvatec.remdesk.api.ApiError
import com.belvatec.remdesk.api.Execution
import com.belvatec.remdesk.data.InboxFilter
import com.belvatec.remdesk.data.InboxMerge
import com.belvatec.remdesk.push.NotificationState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InboxViewModel(private val graph: AppGraph) : ViewModel() {

    private val filter = MutableStateFlow(InboxFilter.All)

    /** Set while a user-initiated refresh runs, to drive the pull-to-refresh spinner. */
    private val pulling = MutableStateFlow(false)

    /** Cached notification permission → the system-off banner. */
    private val notificationState = MutableStateFlow<NotificationState?>(null)

    /**
     * pullRefreshing is true only while a pull is pending and the inbox reports refreshing, so an
     * automatic refresh sets refreshing but never pullRefreshing. totalCount and needsInputCount
     * count every item before the filter applies. pushNotConfigured is set only by an explicit
     * false, not by null.
     */
    val ui: StateFlow<InboxUi> = combine(
        graph.inbox.state, filter, graph.push.status, notificationState, pulling,
    ) { st, f, push, notif, pull ->
        InboxUi(
            visible = InboxMerge.filter(st.items, f),
            totalCount = st.items.size,
            needsInputCount = st.items.count { it.execution == Execution.NeedsInput },
            filter = f,
            readIds = st.readIds,
            syncedAtMillis = st.syncedAtMillis,
            everLoaded = st.everLoaded,
            refreshing = st.refreshing,
            pullRefreshing = pull && st.refreshing,
            failure = st.failure,
            hasMore = st.hasMore,
            sourcesUnavailable = st.sourcesUnavailable,
            notificationsOff = notif != null && !notif.canNotify,
            pushNotConfigured = push.serverConfigured == false,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), InboxUi())

    init {
        // Paint from the cache first.
        viewModelScope.launch { graph.inbox.loadCached() }
    }

    fun selectFilter(value: InboxFilter) { filter.value = value }

    /** Refreshes the inbox; the spinner shows only for a user-initiated refresh. */
    fun refresh(userInitiated: Boolean = false) {
        viewModelScope.launch {
            if (userInitiated) pulling.value = true
            try {
                // Reconcile sessions alongside; the inbox re-pull below runs
                // regardless.
                launch { graph.sessionSync.refresh() }
                graph.inbox.refresh()
            } finally {
                // This runs once graph.inbox.refresh returns or throws. The session sync child is
                // not awaited in the try block, so the spinner stops without waiting for it.
                pulling.value = false
            }
        }
    }

    /** An automatic refresh — never shows the spinner. */
    fun autoRefresh() {
        // Skip while the kill switch is active so the tab keeps showing its cache.
        if (ui.value.failure is ApiError.KillSwitch) return
        refresh()
    }

    /** Read the notification permission state off the main thread. */
    fun readNotificationState(context: Context) {
        viewModelScope.launch {
            // Until this completes the value stays null, which keeps the system-off banner hidden.
            // Only canNotify is read from it.
            notificationState.value =
                withContext(Dispatchers.Default) { NotificationState.read(context) }
        }
    }
}
