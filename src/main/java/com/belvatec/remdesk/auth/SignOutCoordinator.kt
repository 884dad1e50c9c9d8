/*
 * Runs sign-out as a fixed sequence: three remote revocations, a wipe for the account captured up
 * front, in-memory clearing, then the final local sign-out. The first five go through step(),
 * which swallows timeouts and ordinary exceptions so later steps still run.
 */
package com.belvatec.remdesk.auth

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Best-effort, per-step-isolated sign-out. Every remote/wipe step is bounded by [STEP_TIMEOUT_MILLIS], and a
 * timeout or failure in one step does not stop the remaining steps or the final local sign-out.
 */
class SignOutCoordinator(
    private val remote: SignOutRemote,
    private val wipe: LocalWipe,
    private val currentAccountKey: () -> String?,
    private val clearMemory: () -> Unit,
    private val finishLocalSignOut: () -> Unit,
) {
    suspend fun signOut() {
        // Snapshot the account before auth is cleared so the wipe targets the right prefs.
        val key = currentAccountKey()
        // Steps run one after another, so if all five time out, finishLocalSignOut() starts after
        // about fifty seconds.
        step { remote.revokeDevice() }
        step { remote.deleteFcmToken() }
        step { remote.revokeRefreshToken() }
        step { wipe.wipe(key) }
        step { clearMemory() }
        // Terminal and not bounded by a timeout; runs after the wipe even if a step failed.
        finishLocalSignOut()
    }

    /**
     * Only an outside cancellation escapes here, and it also skips every later step and
     * finishLocalSignOut().
     */
    private suspend fun step(block: suspend () -> Unit) {
        try {
            withTimeout(STEP_TIMEOUT_MILLIS) { block() }
        } catch (e: TimeoutCancellationException) {
            // A step that timed out is skipped.
        } catch (e: CancellationException) {
            // Cancellation from outside signOut() must propagate. The step's own timeout is a
            // TimeoutCancellationException and was caught above, so it never reaches this block.
            throw e
        } catch (e: Exception) {
            // A failed step is skipped.
        }
    }

    private companion object {
        const val STEP_TIMEOUT_MILLIS = 10_000L
    }
}
