/*
 * Merges app-wide flows from AppGraph with two private flows into one SettingsUi stream. The
 * screen reads only ui. Its actions write state back through graph.settings, the notifications
 * flow or the signingOut flag, and each write reappears in ui. All work is launched as coroutines,
 * so none of the methods block the caller.
 */
package com.belvatec.remdesk.ui.settings

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.belvatec.remdesk.AppGraph
import com.belvatec.remdesk.push.NotificationState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Push, notification and account state for the Settings screen.
 *
 * [ui] combines the push status, the OS notification state, the background-check setting, the sign-out flag and
 * the current session into one model.
 */
class SettingsViewModel(
    private val graph: AppGraph,
) : ViewModel() {
    /**
     * Stays null until the first readNotificationState call completes.
     */
    private val notifications = MutableStateFlow<NotificationState?>(null)
    private val signingOut = MutableStateFlow(false)

    /** The whole screen state as one model, so the UI never recomputes anything inline. */
    val ui: StateFlow<SettingsUi> =
        combine(graph.push.status, notifications, graph.settings.backgroundCheck, signingOut) {
            // combine emits only after all four flows have emitted once, and it re-runs on any
            // later emission.
            push,
            notifications,
            backgroundCheck,
            signingOut,
        ->
            val session = graph.auth.currentSession()
            // The session is polled here, not observed, so a session change shows up only when one
            // of the four flows next emits.
            SettingsUi(
                server = session?.server.orEmpty(),
                clientId = session?.clientId.orEmpty(),
                push = push,
                notifications = notifications,
                backgroundCheck = backgroundCheck,
                signingOut = signingOut,
            )
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5_000),
            initialValue = SettingsUi(),
        )

    /** Read the current OS notification state off the main thread. */
    fun readNotificationState(context: Context) {
        viewModelScope.launch {
            // Each call launches its own read, so overlapping calls race and the last one to
            // finish sets the value.
            notifications.value = withContext(Dispatchers.Default) { NotificationState.read(context) }
        }
    }

    /** Persist the background-check toggle. */
    fun setBackgroundCheck(enabled: Boolean) {
        // Fire-and-forget: the toggle updates in ui only once graph.settings.backgroundCheck emits
        // the stored value.
        viewModelScope.launch { graph.settings.setBackgroundCheck(enabled) }
    }

    /**
     * Sign out through [AppGraph.signOut]. Runs on [AppGraph.appScope] rather than [viewModelScope] so clearing
     * the ViewModel cannot cancel the sign-out mid-flight; [signingOut] ignores repeated taps while it runs.
     */
    fun signOut() {
        // Returns early while a sign-out is already running, so repeated taps launch nothing.
        if (signingOut.value) return
        signingOut.value = true
        graph.appScope.launch {
            try {
                graph.signOut.signOut()
            } finally {
                // The finally clears the flag even when signOut throws, so the screen can offer
                // sign-out again.
                signingOut.value = false
            }
        }
    }
}
