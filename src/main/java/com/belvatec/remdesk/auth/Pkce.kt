/*
 * Produces the strings of a PKCE handshake: a random verifier, a random state, and the SHA-256
 * challenge. Callers create the verifier and the state, then derive the challenge from that same
 * verifier and keep the verifier for the later exchange.
 */
package com.belvatec.remdesk.auth

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Base64

/**
 * PKCE verifier / S256 challenge / CSRF `state` generation for the
 * Quick-Login handshake.
 *
 * The verifier alphabet is the RFC 7636 unreserved set, length 64. The S256
 * challenge is `base64url-no-pad(sha256(verifier))`.
 *
 * `state` is 32 random bytes, base64url-no-pad.
 */
object Pkce {
    private const val VERIFIER_CHARS =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~"

    /** Verifier length in characters. */
    const val VERIFIER_LENGTH = 64

    /** A fresh high-entropy verifier, [VERIFIER_LENGTH] chars from the unreserved set. */
    fun newVerifier(random: SecureRandom = SecureRandom()): String =
        buildString(VERIFIER_LENGTH) {
            // Each character is picked uniformly by index from the 66-character alphabet, so the
            // result is always 64 ASCII characters.
            repeat(VERIFIER_LENGTH) { append(VERIFIER_CHARS[random.nextInt(VERIFIER_CHARS.length)]) }
        }

    /** `base64url-no-pad(sha256(verifier))` — the S256 `code_challenge`. */
    @Throws(NoSuchAlgorithmException::class)
    fun challenge(verifier: String): String {
        // US-ASCII encoding loses nothing, because the verifier alphabet is all ASCII. The 32-byte
        // digest encodes to 43 characters.
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        return base64Url(digest)
    }

    /** 32 random bytes, base64url-no-pad. */
    fun newState(random: SecureRandom = SecureRandom()): String {
        val bytes = ByteArray(32)
        // The 32 bytes likewise encode to 43 characters.
        random.nextBytes(bytes)
        return base64Url(bytes)
    }

    /**
     * The URL-safe alphabet uses - and _ instead of + and /. Dropping the trailing = keeps the
     * output usable in a query parameter without escaping.
     */
    private fun base64Url(bytes: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
