/*
 * Keeps one StoredSession as JSON sealed by SecretBox in paths.sessionFile. save encodes, seals,
 * then writes atomically; load reverses those steps and deletes the file whenever it yields no
 * session.
 */
package com.belvatec.remdesk.auth

import com.belvatec.remdesk.data.AppPaths
import com.belvatec.remdesk.data.readBytesOrNull
import com.belvatec.remdesk.data.writeAtomic
import kotlinx.serialization.json.Json

/**
 * Sealed session persistence. The on-disk shape is `StoredSession` serialized:
 * server, client_id, refresh_token and account_key.
 *
 * A missing file means "signed out"; an undecryptable or unparseable one also
 * means "signed out" and is cleared.
 */
class TokenStore(
    private val paths: AppPaths,
    private val box: SecretBox,
    private val json: Json,
) {
    fun load(): StoredSession? {
        val sealed = paths.sessionFile.readBytesOrNull() ?: return null
        val session = box.open(sealed)?.let {
            try {
                // SerializationException extends IllegalArgumentException, so malformed or
                // mismatched JSON is caught here.
                json.decodeFromString(StoredSession.serializer(), it.decodeToString())
            } catch (e: IllegalArgumentException) {
                null // unparseable plaintext — treat as no session
            }
        }
        // Also reached when box.open returns null, so one failed read removes the file.
        if (session == null) clear() // corrupt file → signed out
        return session
    }

    fun save(session: StoredSession) {
        val plain = json.encodeToString(StoredSession.serializer(), session).encodeToByteArray()
        paths.sessionFile.writeAtomic(box.seal(plain))
    }

    fun clear() {
        paths.sessionFile.delete()
    }
}
