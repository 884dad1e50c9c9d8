/*
 * Clears local data on sign-out in one fixed pass through injected collaborators, holding no state
 * of its own.
 */
package com.belvatec.remdesk.auth

import com.belvatec.remdesk.data.AccountKey
import com.belvatec.remdesk.data.AccountStorage
import com.belvatec.remdesk.data.AppPaths
import com.belvatec.remdesk.share.ReportClipboard

/**
 * Removes the user's local data on sign-out: notifications and queued work are
 * cancelled, then the stored account, the session and pending files, the share
 * area and the report on the clipboard are deleted.
 */
class LocalWipe(
    private val paths: AppPaths,
    private val storage: AccountStorage,
    private val cancelNotifications: () -> Unit,
    private val work: WorkControl,
    private val clipboard: ReportClipboard,
) {
    /** @param accountKey the account whose storage is deleted; skipped when null or invalid. */
    fun wipe(accountKey: String?) {
        // Cancellation runs before any deletion, so notifications and queued work are stopped
        // before the files below are removed.
        cancelNotifications()
        work.cancelAll()
        // A null or invalid key skips only the account delete; the session, pending and share
        // files are still removed.
        if (accountKey != null && AccountKey.isValid(accountKey)) storage.delete(accountKey)
        paths.sessionFile.delete()
        paths.pendingAuthFile.delete()
        paths.pendingDestinationFile.delete()
        // The boolean results of this call and the deletes above are ignored, so a partial failure
        // does not stop the remaining steps.
        paths.shareDir.deleteRecursively()
        clipboard.clearIfOurs()
    }
}
