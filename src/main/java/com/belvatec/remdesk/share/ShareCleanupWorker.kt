/*
 * WorkManager job that purges share files older than the default hour through the app graph. It
 * always returns success, so it is never retried.
 */
package com.belvatec.remdesk.share

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.belvatec.remdesk.push.appGraph

/**
 * Purges expired files from the share cache.
 */
class ShareCleanupWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        applicationContext.appGraph.shareCache.purge()
        return Result.success()
    }
}
