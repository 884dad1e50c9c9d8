/*
 * Computes every file location under two roots: the no-backup files dir and the cache dir. Global
 * auth, settings and push files sit at fixed paths, while per-account data goes under
 * accounts/<key> and is reachable only through accountDir. from takes both roots from an Android
 * Context.
 */
package com.belvatec.remdesk.data

import android.content.Context
import java.io.File

/**
 * Every on-disk location the app owns, built from `noBackupFilesDir` /
 * `cacheDir`.
 *
 * Per-account folders live at `accounts/<account_key>/`; the key is validated
 * as a path segment on the way in so a malformed value never walks out of the
 * account tree.
 */
class AppPaths(
    val noBackupRoot: File,
    val cacheRoot: File,
) {
    // Global (account-less) state.
    val authDir: File = File(noBackupRoot, "auth")
    val sessionFile: File = File(authDir, "session.bin")
    val pendingAuthFile: File = File(authDir, "pending.json")
    val clientsFile: File = File(authDir, "clients.json")
    val installationIdFile: File = File(noBackupRoot, "installation_id")
    val pendingDestinationFile: File = File(noBackupRoot, "pending_destination.json")
    val settingsFile: File = File(noBackupRoot, "settings.json")
    val pushConfigFile: File = File(noBackupRoot, "push_config.json")
    val accountsDir: File = File(noBackupRoot, "accounts")
    val shareDir: File = File(cacheRoot, "shared")

    /** `accounts/<account_key>/`; rejects malformed keys. */
    fun accountDir(key: String): File {
        // require throws IllegalArgumentException for any key that is not exactly 16 lowercase hex
        // chars, so values such as ".." or ones containing "/" never become a path segment.
        require(AccountKey.isValid(key)) { "invalid account key" }
        return File(accountsDir, key)
    }

    companion object {
        fun from(context: Context) = AppPaths(
            noBackupRoot = context.noBackupFilesDir,
            cacheRoot = context.cacheDir,
        )
    }
}
