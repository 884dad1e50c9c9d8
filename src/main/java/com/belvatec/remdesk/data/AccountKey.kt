/*
 * Derives a 16-character account key from server and client id, and checks a key has that shape.
 */
package com.belvatec.remdesk.data

import java.security.MessageDigest

/**
 * The per-account storage key:
 * `hex(sha256(server + "\n" + client_id))[0:16]`.
 */
object AccountKey {

    /**
     * Anchored and lowercase only, matching the %02x output of of.
     */
    private val FORMAT = Regex("^[0-9a-f]{16}$")

    fun of(server: String, clientId: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$server\n$clientId".toByteArray(Charsets.UTF_8))
        // SHA-256 yields 32 bytes, or 64 hex chars; take(16) keeps the first 8 bytes' worth.
        return digest.joinToString(separator = "") { "%02x".format(it) }.take(16)
    }

    /** Shape check for a key before it becomes a path. */
    fun isValid(key: String): Boolean = key.matches(FORMAT)
}
