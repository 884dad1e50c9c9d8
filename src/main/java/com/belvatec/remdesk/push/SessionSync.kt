/*
 * Fetches the session at most once per ten minutes unless forced, then passes its FCM settings to
 * PushManager. The mutex serializes fetches, so triggers queued behind a running refresh recheck
 * the timestamp and return.
 */
package com.belvatec.remdesk.push

import com.belvatec.remdesk.api.ApiClient
import com.belvatec.remdesk.api.ApiError
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Rate-limited session refresh: applies the push config from the session
 * response. Coalesces concurrent triggers.
 */
class SessionSync(
  private val api: ApiClient,
  private val push: PushManager,
  private val clock: () -> Long = System::currentTimeMillis,
) {
  private val mutex = Mutex()

  @Volatile private var lastLoadedAt = 0L
  
  suspend fun refresh(force: Boolean = false) {
    // Lock-free early exit; e.g. last load at t and a call at t+5min returns, while the initial 0
    // always passes.
    if (!force && (clock() - lastLoadedAt) < MIN_INTERVAL_MILLIS) return
    
    // single-flight: concurrent triggers share one refresh
    mutex.withLock {
      // double check inside lock to avoid redundant calls
      if (!force && (clock() - lastLoadedAt) < MIN_INTERVAL_MILLIS) return
      
      try {
        val response = api.session()
        // Set only after session() succeeds, so a failed call lets the next trigger retry.
        lastLoadedAt = clock()
        push.configure(response.push.fcm)
      } catch (_: ApiError) {
        // ignored; lastLoadedAt stays unchanged so the next trigger retries
      }
    }
  }

  /**
   * Clearing the timestamp makes the next unforced refresh run.
   */
  fun reset() {
    lastLoadedAt = 0L
  }

  private companion object {
    /**
     * 600000 ms, ten minutes.
     */
    const val MIN_INTERVAL_MILLIS = 10 * 60_000L
  }
}
