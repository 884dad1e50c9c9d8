/*
 * The Application: builds the AppGraph once and starts what runs for the whole process: push from
 * its stored config, the notification channel, the stored settings and session, the periodic sync
 * while signed in with background checks on, and the push set-up on each sign-in.
 */
package com.belvatec.remdesk

import android.app.Application
import com.belvatec.remdesk.auth.AuthState
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** The RemDesk application; [graph] holds its long-lived objects. */
class RemDeskApp : Application() {
    /** The app's dependency graph, built in [onCreate]. */
    lateinit var graph: AppGraph
        private set

    override fun onCreate() {
        super.onCreate()
        val graph = AppGraph(this)
        this.graph = graph
        graph.push.initFromStoredConfig()
        graph.notifier.ensureChannel()
        graph.appScope.launch {
            // Settings first, so the session's restore already meets the stored background check.
            graph.settings.load()
            graph.auth.restore()
        }
        // The periodic sync runs while signed in with background checks on; Loading is skipped so
        // the start does not cancel it before the session is read.
        graph.appScope.launch {
            combine(graph.auth.state, graph.settings.backgroundCheck, ::Pair)
                .filter { (auth, _) -> auth !is AuthState.Loading }
                .map { (auth, enabled) -> auth is AuthState.SignedIn && enabled }
                .distinctUntilChanged()
                .collect { graph.scheduler.syncPeriodic(it) }
        }
        // On entering a signed-in session, fetch the session (its push config) and register the
        // device's push token.
        graph.appScope.launch {
            graph.auth.state
                .map { it as? AuthState.SignedIn }
                .distinctUntilChanged()
                .filterNotNull()
                .collect {
                    graph.sessionSync.refresh(force = true)
                    graph.scheduler.enqueueTokenRegistration()
                }
        }
    }
}
