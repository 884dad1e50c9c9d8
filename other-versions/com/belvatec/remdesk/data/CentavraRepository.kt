/*
 * Connects a remote settings API with credentials stored locally for each account. Pairing polls
 * with a device code, then saves the resulting credential under an account key. Settings reads and
 * writes load that credential before calling the API. All credential-store access runs on the IO
 * dispatcher. The current account comes from the supplied accountKey function, which is called
 * again on every operation. A 401 or 403 from a settings call clears the stored credential, so
 * isConnected reports false until pairing succeeds again.
 */
package com.belvatec.remdesk.data

import com.belvatec.remdesk.api.CentavraApi
import com.belvatec.remdesk.api.CentavraHttpException
import com.belvatec.remdesk.api.PairingStart
import com.belvatec.remdesk.api.RequestedCentavraSettings
import com.belvatec.remdesk.api.ScopedCredential
import com.belvatec.remdesk.api.SettingsUpdate
import com.belvatec.remdesk.api.VersionedCatalog
import com.belvatec.remdesk.api.VersionedSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CentavraRepository(
    private val api: CentavraApi,
    private val credentials: CentavraCredentialStore,
    private val accountKey: () -> String?,
) {
    suspend fun catalog(): VersionedCatalog = api.getPublicCatalog()

    suspend fun beginPairing(): PairingStart = api.beginPairing()

    /**
     * The credential is saved only after polling returns, so if pollPairing throws, nothing is
     * stored.
     */
    suspend fun completePairing(accountKey: String, deviceCode: String): ScopedCredential {
        val credential = pollPairing(deviceCode)
        saveCredential(accountKey, credential)
        return credential
    }

    suspend fun pollPairing(deviceCode: String): ScopedCredential = api.pollPairing(deviceCode)

    suspend fun saveCredential(accountKey: String, credential: ScopedCredential) {
        withContext(Dispatchers.IO) {
            credentials.save(
                accountKey = accountKey,
                accessToken = credential.accessToken,
                credentialId = credential.credentialId,
                expiresIn = credential.expiresIn,
            )
        }
    }

    suspend fun clearLocal(accountKey: String) = withContext(Dispatchers.IO) {
        credentials.clear(accountKey)
    }

    /**
     * Revokes a token that was never saved, leaving the local store untouched.
     */
    suspend fun revokeUnstored(token: String) = api.revoke(token)

    suspend fun isConnected(): Boolean = withContext(Dispatchers.IO) {
        // Connected means a credential loads for the current account; a null account key gives
        // false without reading the store.
        accountKey()?.let { credentials.load(it) } != null
    }

    suspend fun getSettings(): VersionedSettings = withCredential { credential ->
        api.getSettings(credential.accessToken)
    }

    suspend fun putSettings(
        etag: String,
        requested: RequestedCentavraSettings,
    ): VersionedSettings = withCredential { credential ->
        api.putSettings(credential.accessToken, etag, SettingsUpdate(requested))
    }

    suspend fun disconnect() {
        // With no current account there is nothing to disconnect, so this returns quietly.
        disconnectFor(accountKey() ?: return)
    }

    suspend fun disconnectFor(key: String) {
        // With no stored credential, this returns without calling the API.
        val credential = withContext(Dispatchers.IO) { credentials.load(key) } ?: return
        try {
            api.revoke(credential.accessToken)
        } finally {
            withContext(Dispatchers.IO) { credentials.clear(key) }
        }
    }

    private suspend fun <T> withCredential(
        call: suspend (CentavraCredentialStore.StoredCentavraCredential) -> T,
    ): T {
        // Two distinct IllegalStateExceptions separate having no signed-in account from having no
        // stored credential.
        val accountKey = accountKey() ?: throw IllegalStateException("Sign in to RemDesk first")
        val credential = withContext(Dispatchers.IO) { credentials.load(accountKey) }
            ?: throw IllegalStateException("Connect DSHREM settings access first")
        return try {
            call(credential)
        } catch (exception: Exception) {
            // Drop the stored credential once the server rejects it.
            if (exception is CentavraHttpException && exception.status in setOf(401, 403)) {
                withContext(Dispatchers.IO) { credentials.clear(accountKey) }
            }
            throw exception
        }
    }
}
