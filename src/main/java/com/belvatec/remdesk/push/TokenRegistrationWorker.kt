/*
 * WorkManager job that reads the app graph from the application context and maps push registration
 * to a worker result. A missing account key counts as success, so WorkManager does not retry it.
 */
package com.belvatec.remdesk.push

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Registers the current push token with the backend; asks WorkManager for a
 * retry when registration does not succeed. Skipped while no account key is
 * available.
 */
class TokenRegistrationWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val graph = applicationContext.appGraph
        // Nothing to register without an account key.
        if (graph.auth.peekAccountKey() == null) return Result.success()
        // A false return from registerCurrentToken yields Result.retry, and WorkManager's backoff
        // schedules the next attempt.
        return if (graph.push.registerCurrentToken()) Result.success() else Result.retry()
    }
}
