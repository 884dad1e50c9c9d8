/*
 * Runs as a WorkManager job that refreshes the inbox through the app graph and turns the refresh
 * outcome into a WorkManager result. For newly arrived items it posts notifications through the
 * notifier, but only when no UI is visible.
 */
package com.belvatec.remdesk.push

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.belvatec.remdesk.data.RefreshOutcome

/**
 * Background inbox refresh. Runs only while a session exists (skips sign-out), and
 * notifies only for results that arrived since the last refresh, and only while the
 * app is not in the foreground. Foreground state is re-evaluated every attempt: a
 * WorkManager retry may start after the UI opens.
 */
class InboxSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val graph = applicationContext.appGraph
        // With no account key there is nothing to sync, so the work ends as success and no retry
        // is scheduled.
        if (graph.auth.peekAccountKey() == null) return Result.success()
        val foreground = ProcessLifecycleOwner.get().lifecycle.currentState
            .isAtLeast(Lifecycle.State.STARTED)
        return when (val outcome = graph.inbox.refresh()) {
            is RefreshOutcome.Refreshed -> {
                if (!foreground) {
                    outcome.newlyArrived.forEach { graph.notifier.notifyUpdate(it.id) }
                }
                Result.success()
            }
            is RefreshOutcome.Failed -> if (outcome.error.isRetryable) Result.retry() else Result.success()
            RefreshOutcome.NotSignedIn -> Result.success()
        }
    }
}
