/*
 * Keeps one sealed, expiring access credential per account key on disk. save validates its input,
 * turns the lifetime into an absolute expiry, serializes to JSON, seals the bytes with SecretBox
 * and writes the file atomically. load reverses that path and deletes the file whenever the
 * decoded content is unusable.
 */
package com.belvatec.remdesk.data

import com.belvatec.remdesk.auth.SecretBox
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class CentavraCredentialStore(
    private val paths: AppPaths,
    private val box: SecretBox,
    private val json: Json,
) {
    fun load(accountKey: String): StoredCentavraCredential? {
        val file = paths.centavraCredentialFile(accountKey)
        val sealed = file.readBytesOrNull() ?: return null
        // A null from open, like a missing file, makes load return null without deleting the file.
        val opened = box.open(sealed) ?: return null
        val credential = runCatching {
            json.decodeFromString<StoredCentavraCredential>(opened.decodeToString())
        }.getOrNull()
        // Unreadable, foreign-scoped or expired credentials are removed from disk.
        if (
            credential == null ||
            credential.scope != SCOPE ||
            credential.expiresAtEpochSeconds <= System.currentTimeMillis() / 1_000L
        ) {
            clear(accountKey)
            return null
        }
        return credential
    }

    fun save(
        accountKey: String,
        token: String,
        credentialId: String,
        expiresInSeconds: Int,
    ) {
        require(token.isNotBlank() && credentialId.isNotBlank())
        // The lifetime must be between one minute and 172,800 seconds; for example, 3600 saved at
        // second 1,000,000 stores an expiry of 1,003,600.
        require(expiresInSeconds in 60..172_800)
        val bytes = json.encodeToString(
            StoredCentavraCredential(
                accessToken = token,
                credentialId = credentialId,
                scope = SCOPE,
                expiresAtEpochSeconds = System.currentTimeMillis() / 1_000L + expiresInSeconds,
            ),
        ).encodeToByteArray()
        paths.centavraCredentialFile(accountKey).writeAtomic(box.seal(bytes))
    }

    fun clear(accountKey: String) {
        paths.centavraCredentialFile(accountKey).delete()
    }

    @Serializable
    data class StoredCentavraCredential(
        val accessToken: String,
        val credentialId: String,
        val scope: String,
        val expiresAtEpochSeconds: Long,
    )

    private companion object {
        /**
         * load rejects any stored credential whose scope differs from this value.
         */
        const val SCOPE = "centavra:settings"
    }
}
