/*
 * Holds two app settings in observable state flows, restores them from a JSON file with load, and
 * rewrites the whole file after each change. Callers read the flows, while each setter updates its
 * in-memory value first and then persists both values together, so every write carries the latest
 * of each. Until load runs, the flows show their built-in starting values.
 */
package com.belvatec.remdesk.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The app-local settings: whether background checks are enabled, and whether the one-time
 * notification-permission prompt has been shown.
 */
class AppSettings(
    private val paths: AppPaths,
    private val json: Json,
) {
    /**
     * These starting values are what observers see before load completes, and load overwrites
     * both.
     */
    private val _backgroundCheck = MutableStateFlow(true)
    val backgroundCheck: StateFlow<Boolean> = _backgroundCheck.asStateFlow()

    private val _notificationPermissionAsked = MutableStateFlow(false)
    val notificationPermissionAsked: StateFlow<Boolean> = _notificationPermissionAsked.asStateFlow()

    suspend fun load() = withContext(Dispatchers.IO) {
        val stored = paths.settingsFile.readBytesOrNull()?.let { bytes ->
            try {
                // A missing file, a read error or JSON that fails to decode all yield a fresh
                // StoredSettings instead of throwing.
                json.decodeFromString<StoredSettings>(bytes.decodeToString())
            } catch (_: IllegalArgumentException) {
                // Unreadable settings fall back to defaults.
                null
            }
        } ?: StoredSettings()
        _backgroundCheck.value = stored.backgroundCheck
        _notificationPermissionAsked.value = stored.notificationPermissionAsked
    }

    suspend fun setBackgroundCheck(enabled: Boolean) {
        _backgroundCheck.value = enabled
        persist()
    }

    suspend fun markNotificationPermissionAsked() {
        _notificationPermissionAsked.value = true
        persist()
    }

    /**
     * Builds the record from the current values of both flows and replaces the file atomically on
     * the IO dispatcher.
     */
    private suspend fun persist() = withContext(Dispatchers.IO) {
        val stored = StoredSettings(
            backgroundCheck = _backgroundCheck.value,
            notificationPermissionAsked = _notificationPermissionAsked.value,
        )
        paths.settingsFile.writeAtomic(json.encodeToString(stored).encodeToByteArray())
    }
}
