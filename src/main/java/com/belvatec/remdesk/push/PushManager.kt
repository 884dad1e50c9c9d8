/*
 * Keeps Firebase Cloud Messaging set up from a server-supplied config and saves that config to a
 * file, so a later start can initialize Firebase before the server answers. configure rewrites the
 * file when it changes and checks that the default Firebase app matches it. It then fetches the
 * token and registers the device. registerCurrentToken repeats only that last step, and
 * deleteTokenAndConfig undoes all of it. The three suspend methods run on the IO dispatcher under
 * one mutex, so they never interleave, and they report progress through the status flow.
 */
package com.belvatec.remdesk.push

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.belvatec.remdesk.BuildConfig
import com.belvatec.remdesk.api.ApiClient
import com.belvatec.remdesk.api.ApiError
import com.belvatec.remdesk.api.FcmDto
import com.belvatec.remdesk.data.AppPaths
import com.belvatec.remdesk.data.readBytesOrNull
import com.belvatec.remdesk.data.writeAtomic
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class PushManager(
    private val context: Context,
    private val paths: AppPaths,
    private val json: Json,
    private val api: ApiClient,
    private val installation: InstallationId,
) {
    /**
     * Every change goes through update or a full replacement with a fresh PushStatus, so
     * collectors of status see each step as it happens.
     */
    private val _status = MutableStateFlow(PushStatus())
    val status = _status.asStateFlow()
    private val mutex = Mutex()

    /** Opportunistic Firebase init from the stored config file. */
    fun initFromStoredConfig() {
        // A missing file and unparseable JSON (IllegalArgumentException) both give null, and
        // incomplete configs are skipped, so this startup path never throws on bad stored data.
        val stored = paths.pushConfigFile.readBytesOrNull()
            ?.let {
                try {
                    json.decodeFromString<StoredFcmConfig>(it.decodeToString())
                } catch (e: IllegalArgumentException) {
                    null
                }
            }
        if (stored == null || !stored.isComplete()) return
        ensureFirebase(stored)
    }

    /** Diffs the server FCM section against the stored file. */
    suspend fun configure(fcm: FcmDto): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            val config = StoredFcmConfig(fcm.projectId, fcm.applicationId, fcm.apiKey, fcm.senderId)
            // A disabled or incomplete server section marks push as unconfigured, and it skips
            // Firebase and registration entirely.
            if (!fcm.enabled || !config.isComplete()) {
                _status.update {
                    it.copy(
                        serverConfigured = false,
                        registration = Registration.NotRegistered,
                        lastError = null,
                    )
                }
                return@withLock // Do NOT delete the file here
            }
            val existing =
                paths.pushConfigFile.readBytesOrNull()?.let {
                    try {
                        json.decodeFromString<StoredFcmConfig>(it.decodeToString())
                    } catch (e: IllegalArgumentException) {
                        null
                    }
                }
            // Data-class equality compares all four fields, so the file is rewritten only on a
            // real change; an unreadable file decodes to null and is always overwritten.
            if (existing != config) {
                paths.pushConfigFile.writeAtomic(
                    json.encodeToString(config).encodeToByteArray(),
                )
            }
            _status.update { it.copy(serverConfigured = true) }
            // On NeedsRestart the file already holds the new config, so the next
            // initFromStoredConfig on a fresh process initializes Firebase with it.
            when (ensureFirebase(config)) {
                FirebaseReadiness.Ready -> registerToken()
                FirebaseReadiness.NeedsRestart -> _status.update { it.copy(restartRequired = true) }
                FirebaseReadiness.Failed ->
                    _status.update {
                        it.copy(
                            registration = Registration.Failed,
                            lastError = "firebase_init_failed",
                        )
                    }
            }
        }
    }

    /** Fetches the current FCM token and (re)registers the device. */
    suspend fun registerCurrentToken(): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Returning true means nothing to retry: there is no Firebase app yet, or the server
            // has push turned off.
            if (defaultApp() == null || _status.value.serverConfigured == false) return@withLock true
            registerToken()
        }
    }

    /** Token deletion is best-effort; local config is always purged. */
    suspend fun deleteTokenAndConfig() = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (defaultApp() != null) {
                try {
                    // Wait for the token deletion, then turn auto-init off.
                    FirebaseMessaging.getInstance().deleteToken().await()
                    FirebaseMessaging.getInstance().isAutoInitEnabled = false
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Best-effort; the local push config is purged below.
                }
            }
            // The file is deleted and the status reset even when the Firebase calls above failed.
            paths.pushConfigFile.delete()
            _status.value = PushStatus()
        }
    }

    /** Resets the status to its initial state. */
    fun reset() {
        // Only the in-memory status changes; the stored file and Firebase are left untouched.
        _status.value = PushStatus()
    }

    /**
     * The result means "no retry needed", not success. A token failure gives false. Registration
     * gives true, PushDisabled gives true and marks the server unconfigured, and AuthExpired gives
     * true with the status untouched. Any other ApiError gives the opposite of isRetryable, so a
     * retryable error yields false.
     */
    private suspend fun registerToken(): Boolean {
        val token =
            try {
                FirebaseMessaging.getInstance().token.await()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _status.update {
                    it.copy(registration = Registration.Failed, lastError = "token_unavailable")
                }
                return false
            }
        return try {
            api.registerDevice(
                installation.get(),
                token,
                "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
            )
            _status.update { it.copy(registration = Registration.Registered, lastError = null) }
            true
        } catch (e: ApiError.PushDisabled) {
            _status.update {
                it.copy(
                    serverConfigured = false,
                    registration = Registration.NotRegistered,
                    lastError = null,
                )
            }
            true
        } catch (e: ApiError.AuthExpired) {
            true
        } catch (e: ApiError) {
            _status.update { it.copy(registration = Registration.Failed, lastError = e.code) }
            !e.isRetryable
        }
    }

    // The default app is the one named "[DEFAULT]" for this context.
    private fun defaultApp(): FirebaseApp? =
        FirebaseApp.getApps(context).firstOrNull { it.name == FirebaseApp.DEFAULT_APP_NAME }

    /**
     * An existing default app is never reinitialized: if all four options match it is Ready,
     * otherwise NeedsRestart. Only when no default app exists are options built and a new app
     * created, and any RuntimeException there becomes Failed.
     */
    private fun ensureFirebase(config: StoredFcmConfig): FirebaseReadiness {
        val existingDefault = defaultApp()
        if (existingDefault != null) {
            val opts = existingDefault.options
            return if (
                opts.projectId == config.projectId &&
                opts.applicationId == config.applicationId &&
                opts.apiKey == config.apiKey &&
                opts.gcmSenderId == config.senderId
            ) {
                FirebaseReadiness.Ready
            } else {
                FirebaseReadiness.NeedsRestart
            }
        }
        return try {
            val options =
                FirebaseOptions.Builder()
                    .setProjectId(config.projectId)
                    .setApplicationId(config.applicationId)
                    .setApiKey(config.apiKey)
                    .setGcmSenderId(config.senderId)
                    .build()
            // Reached only when no default app exists, because initializing the default name a
            // second time throws.
            FirebaseApp.initializeApp(context, options)
            // Auto-init is turned back on here because deleteTokenAndConfig switches it off.
            FirebaseMessaging.getInstance().isAutoInitEnabled = true
            FirebaseReadiness.Ready
        } catch (e: RuntimeException) {
            FirebaseReadiness.Failed
        }
    }

    /**
     * Blank counts as missing, so an apiKey of "  " makes the whole config incomplete.
     */
    private fun StoredFcmConfig.isComplete(): Boolean =
        projectId.isNotBlank() &&
            applicationId.isNotBlank() &&
            apiKey.isNotBlank() &&
            senderId.isNotBlank()
}
