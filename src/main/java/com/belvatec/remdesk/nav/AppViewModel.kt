/*
 * Bridges app-wide services to the UI. It exposes auth state and turns notification-open requests
 * into one-shot navigation events. It also finishes OAuth sign-in, and saves or takes a pending
 * destination off the main thread.
 */
package com.belvatec.remdesk.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.belvatec.remdesk.AppGraph
import com.belvatec.remdesk.auth.AuthState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(private val graph: AppGraph) : ViewModel() {

    val authState: StateFlow<AuthState> = graph.auth.state

    // Unbounded, non-conflating buffer: an event sent before any collector attaches
    // is retained until it is consumed.
    private val channel = Channel<NavEvent>(Channel.UNLIMITED)
    val events: Flow<NavEvent> = channel.receiveAsFlow()

    private val nonces = NonceGuard()

    fun onOpenResult(request: OpenResultRequest) {
        // Only a nonce that differs from the previous one emits an event, so a re-delivered
        // notification intent does not navigate twice.
        if (nonces.tryConsume(request.nonce)) {
            channel.trySend(NavEvent.OpenResult(request.ref))
        }
    }

    fun onOAuthRedirect(url: String) {
        // Launched in graph.appScope rather than viewModelScope, so sign-in completion is not
        // cancelled when this ViewModel is cleared.
        graph.appScope.launch { graph.auth.completeSignIn(url) }
    }

    fun savePendingDestination(ref: String) {
        viewModelScope.launch(Dispatchers.IO) { graph.pendingDestination.save(ref) }
    }

    /**
     * Suspends until take() finishes on the IO dispatcher, whereas savePendingDestination returns
     * at once.
     */
    suspend fun takePendingDestination(): String? =
        withContext(Dispatchers.IO) { graph.pendingDestination.take() }

    companion object {
        fun factory(graph: AppGraph): ViewModelProvider.Factory = viewModelFactory {
            initializer { AppViewModel(graph) }
        }
    }
}
