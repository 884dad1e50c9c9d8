/*
 * Keeps one notification destination ref on disk as JSON, together with the time it was saved.
 * save overwrites the file atomically. take reads the file and then deletes it, so each saved ref
 * is returned at most once, and only while it is still valid and less than a day old.
 */
package com.belvatec.remdesk.nav

import com.belvatec.remdesk.data.AppPaths
import com.belvatec.remdesk.data.readBytesOrNull
import com.belvatec.remdesk.data.writeAtomic
import kotlinx.serialization.json.Json

/**
 * Disk-backed single-slot holder for a notification destination. Only the most
 * recent value is retained and it expires after [TTL_MILLIS].
 */
class PendingDestinationStore(
    private val paths: AppPaths,
    private val json: Json,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    fun save(ref: String) {
        // An invalid ref is ignored and leaves any earlier saved value in place.
        if (!NotificationRoute.isValidRef(ref)) return
        paths.pendingDestinationFile.writeAtomic(
            json.encodeToString(PendingDestination.serializer(), PendingDestination(ref, clock())).encodeToByteArray(),
        )
    }

    /** Returns and clears the pending ref, or null when absent, corrupt, or expired. */
    fun take(): String? {
        val stored = paths.pendingDestinationFile.readBytesOrNull()?.let {
            try {
                json.decodeFromString(PendingDestination.serializer(), it.decodeToString())
            } catch (e: IllegalArgumentException) {
                null
            }
        }
        clear()
        if (stored == null) return null
        val age = clock() - stored.createdAt
        // A timestamp ahead of the clock gives a negative age and is rejected, as is one saved 25
        // hours ago, because 90,000,000 ms is more than 86,400,000 ms.
        return stored.ref.takeIf { age in 0..TTL_MILLIS && NotificationRoute.isValidRef(stored.ref) }
    }

    fun clear() {
        paths.pendingDestinationFile.delete()
    }

    private companion object {
        const val TTL_MILLIS = 24L * 60L * 60L * 1000L
    }
}
