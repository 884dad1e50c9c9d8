/*
 * Schedules the app's background jobs through WorkManager under fixed unique names, so enqueueing
 * again replaces or updates work rather than stacking duplicates. Sync and token registration wait
 * for a connected network; cleanup runs an hour later. cancelAll acts as WorkControl, stopping
 * every named job.
 */
package com.belvatec.remdesk.push

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.belvatec.remdesk.auth.WorkControl
import com.belvatec.remdesk.share.ShareCleanupWorker
import java.util.concurrent.TimeUnit

/**
 * Owns the WorkManager work: token registration, periodic fallback sync
 * (15min), one-off refresh and share cleanup. cancelAll cancels all of it.
 */
class SyncScheduler(private val context: Context) : WorkControl {
  /**
   * Shared by every network-bound request; cleanup alone omits it.
   */
  private val needsNetwork = Constraints.Builder()
    .setRequiredNetworkType(NetworkType.CONNECTED)
    .build()
    
  /**
   * Resolved on each access rather than held in a field.
   */
  private val work: WorkManager get() = WorkManager.getInstance(context)

  /** Periodic 15min fallback sync; enabled=false cancels it. */
  fun syncPeriodic(enabled: Boolean) {
    // Disabling cancels the existing schedule and enqueues nothing.
    if (!enabled) {
      work.cancelUniqueWork(PERIODIC_SYNC)
      return
    }
    val request = PeriodicWorkRequestBuilder<InboxSyncWorker>(15, TimeUnit.MINUTES)
      .setConstraints(needsNetwork)
      .build()
    // UPDATE keeps an existing schedule and applies the new request to it.
    work.enqueueUniquePeriodicWork(PERIODIC_SYNC, ExistingPeriodicWorkPolicy.UPDATE, request)
  }

  fun enqueueRefreshOnce() {
    val request = OneTimeWorkRequestBuilder<InboxSyncWorker>()
      .setConstraints(needsNetwork)
      .build()
    // REPLACE cancels a pending or running refresh, so bursts of pushes leave one queued refresh.
    work.enqueueUniqueWork(ONCE_SYNC, ExistingWorkPolicy.REPLACE, request)
  }

  /** Token registration with exponential backoff. */
  fun enqueueTokenRegistration() {
    val request = OneTimeWorkRequestBuilder<TokenRegistrationWorker>()
      .setConstraints(needsNetwork)
      .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
      .build()
    // A new token supersedes any pending registration; failed attempts retry starting from 30
    // seconds.
    work.enqueueUniqueWork(TOKEN_REGISTRATION, ExistingWorkPolicy.REPLACE, request)
  }
  
  fun scheduleShareCleanup() {
    val cleanupRequest = OneTimeWorkRequestBuilder<ShareCleanupWorker>()
      .setInitialDelay(1, TimeUnit.HOURS)
      .build()
    // Rescheduling restarts the one-hour delay.
    work.enqueueUniqueWork(SHARE_CLEANUP, ExistingWorkPolicy.REPLACE, cleanupRequest)
  }

  /** Cancels all sync, registration and cleanup work. */
  override fun cancelAll() {
    // Only work enqueued under these unique names is cancelled.
    listOf(PERIODIC_SYNC, ONCE_SYNC, TOKEN_REGISTRATION, SHARE_CLEANUP)
      .forEach { work.cancelUniqueWork(it) }
  }

  private companion object {
    const val PERIODIC_SYNC = "inbox-sync-periodic"
    const val ONCE_SYNC = "inbox-sync-once"
    const val TOKEN_REGISTRATION = "push-token-registration"
    const val SHARE_CLEANUP = "share-cleanup"
  }
}
