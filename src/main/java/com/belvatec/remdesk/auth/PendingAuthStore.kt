/*
 * Saves one PendingAuth as JSON in a single file and reads it back. On load, the handshake is
 * discarded when its age falls outside a ten-minute window. save, load and clear all act on that
 * same file, so only one handshake exists at a time.
 */
package com.belvatec.remdesk.auth

import com.belvatec.remdesk.data.AppPaths
import com.belvatec.remdesk.data.readBytesOrNull
import com.belvatec.remdesk.data.writeAtomic
import kotlinx.serialization.json.Json

/**
 * Persists the in-flight handshake to [AppPaths.pendingAuthFile]. Persisted
 * so a `state` survives the app being killed while the browser is up;
 * TTL-bounded on read.
 */
class PendingAuthStore(
    private val paths: AppPaths,
    private val json: Json,
) {
    fun save(pending: PendingAuth) {
        // Each save replaces any earlier handshake, because every call writes to the same path.
        paths.pendingAuthFile.writeAtomic(json.encodeToString(PendingAuth.serializer(), pending).encodeToByteArray())
    }

    /**
     * Loads the pending handshake, expiring it once older than [TTL_MILLIS].
     * Returns null when absent, unreadable, or expired (an expired handshake
     * is deleted as a side effect).
     */
    fun load(nowMillis: Long): PendingAuth? {
        val bytes = paths.pendingAuthFile.readBytesOrNull() ?: return null
        val pending = try {
            // SerializationException is an IllegalArgumentException, so corrupt or mismatched JSON
            // returns null but leaves the file in place.
            json.decodeFromString(PendingAuth.serializer(), bytes.decodeToString())
        } catch (e: IllegalArgumentException) {
            null
        } ?: return null
        val age = nowMillis - pending.createdAt
        // A negative age, where createdAt is ahead of nowMillis, also expires it. Example:
        // createdAt 1000 and now 601001 give an age of 600001, which exceeds 600000, so the file
        // is deleted.
        if (age < 0 || age > TTL_MILLIS) {
            clear()
            return null
        }
        return pending
    }

    fun clear() {
        paths.pendingAuthFile.delete()
    }

    private companion object {
        /** Ten minutes. */
        const val TTL_MILLIS: Long = 10L * 60L * 1000L
    }
}
