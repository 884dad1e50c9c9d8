/*
 * Runs OAuth sign-in and keeps tokens current against a user-chosen server. beginSignIn normalises
 * the server, reuses or registers a client, saves a PKCE pending record and returns the authorize
 * URL. completeSignIn checks the browser callback against that record, exchanges the code,
 * persists the refresh session and keeps the access token only in memory. credentials and
 * refreshAfterUnauthorized hand out tokens and refresh them one at a time under refreshMutex.
 * markExpired and clearLocal bump an epoch under commitLock so a refresh already in flight cannot
 * commit its result afterwards, and two state flows publish session and sign-in progress.
 */
package com.belvatec.remdesk.auth

import com.belvatec.remdesk.BuildConfig
import com.belvatec.remdesk.api.ApiError
import com.belvatec.remdesk.api.ErrorBodies
import com.belvatec.remdesk.api.RegistrationRequest
import com.belvatec.remdesk.api.RegistrationResponse
import com.belvatec.remdesk.api.TokenResponse
import com.belvatec.remdesk.api.await
import com.belvatec.remdesk.data.AccountKey
import java.io.IOException
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Two space-separated OAuth scope strings; the second adds one scope to the first.
private const val SCOPE_READ = "mcp:read"

private const val SCOPE_READ_AND_ANSWER = "mcp:read mcp:reply"

/**
 * Owns OAuth token handling. Access tokens are process-memory only,
 * refresh material persists via [TokenStore], and refresh-token rotation is
 * serialised by a mutex.
 */
class AuthRepository(
    private val http: OkHttpClient,
    private val json: Json,
    private val tokenStore: TokenStore,
    private val clients: ClientRegistry,
    private val pending: PendingAuthStore,
    private val redirectUri: String = AuthConfig.REDIRECT_URI,
    private val clock: () -> Long = System::currentTimeMillis,
    private val random: SecureRandom = SecureRandom(),
    private val allowLocalCleartext: Boolean = BuildConfig.DEBUG,
) {
    /**
     * Starts as Loading and changes only through restoreIfNeeded, a successful exchange,
     * markExpired or clearLocal.
     */
    private val _state = MutableStateFlow<AuthState>(AuthState.Loading)
    val state: StateFlow<AuthState> = _state.asStateFlow()

    /**
     * Progress of one interactive sign-in: Registering, then WaitingForBrowser, then Exchanging,
     * then back to Idle on success, or Failed carrying a SignInError.
     */
    private val _signInStatus = MutableStateFlow<SignInStatus>(SignInStatus.Idle)
    val signInStatus: StateFlow<SignInStatus> = _signInStatus.asStateFlow()

    /**
     * Persisted refresh material. A refresh commit replaces it only while the epoch is unchanged
     * and this exact instance is still current.
     */
    @Volatile
    private var session: StoredSession? = null

    /**
     * Never persisted, so after a process restart the first credentials call has to refresh before
     * it can return a token.
     */
    @Volatile
    private var accessToken: String? = null

    /**
     * Wall-clock milliseconds from clock. Zero means no usable token.
     */
    @Volatile
    private var accessExpiresAt = 0L

    // Set once the persisted session has been loaded or replaced.
    @Volatile
    private var restored = false
    /**
     * Guards the double-checked load so concurrent first callers read the token store only once.
     */
    private val restoreLock = Any()

    /**
     * Lets only one refresh request run at a time, so a rotating refresh token is spent by a
     * single request.
     */
    private val refreshMutex = Mutex()
    /**
     * Generation counter. refreshLocked records it before its HTTP call and commits only if
     * markExpired or clearLocal has not bumped it meanwhile.
     */
    private val epoch = AtomicInteger(0)
    /**
     * Shared by the refresh commit, markExpired and clearLocal, so their store and field updates
     * never interleave.
     */
    private val commitLock = Any()

    /** Reads persisted refresh material without touching process-memory access state. */
    fun restoreIfNeeded() {
        // Fast path without locking once any path has set restored.
        if (restored) return
        synchronized(restoreLock) {
            // Checked again under the lock because another thread may have finished loading while
            // this one waited.
            if (restored) return
            val loaded = tokenStore.load()
            session = loaded
            _state.value = if (loaded != null) {
                AuthState.SignedIn(loaded.server, loaded.clientId, loaded.accountKey)
            } else {
                AuthState.SignedOut()
            }
            // Set last so a fast-path reader never sees restored before session and state are
            // assigned.
            restored = true
        }
    }

    /**
     * Runs the blocking store read on the IO dispatcher. restoreIfNeeded itself blocks its
     * caller's thread.
     */
    suspend fun restore() {
        withContext(Dispatchers.IO) { restoreIfNeeded() }
    }

    /**
     * May load the store on the calling thread if nothing has been restored yet.
     */
    fun peekAccountKey(): String? {
        restoreIfNeeded()
        return session?.accountKey
    }

    /** Synchronous snapshot of the current session. */
    fun currentSession(): StoredSession? = session

    fun resetSignInStatus() {
        _signInStatus.value = SignInStatus.Idle
    }

    /**
     * Lets callers publish a failure found outside this class through the same Failed status.
     */
    fun reportSignInError(error: SignInError) {
        _signInStatus.value = SignInStatus.Failed(error)
    }

    /**
     * Registers/reuses an OAuth client and returns the browser URL to open.
     *
     * @param allowAnswers Prompt-answer mode adds `mcp:reply` to the scope.
     */
    suspend fun beginSignIn(serverInput: String, allowAnswers: Boolean = false): String? =
        withContext(Dispatchers.IO) {
            // Only SignInException and IOException become a Failed status and a null URL. Any
            // other exception propagates to the caller.
            try {
                startFlow(serverInput, allowAnswers)
            } catch (failure: SignInException) {
                _signInStatus.value = SignInStatus.Failed(failure.error)
                null
            } catch (_: IOException) {
                _signInStatus.value = SignInStatus.Failed(SignInError.Network)
                null
            }
        }

    private suspend fun startFlow(serverInput: String, allowAnswers: Boolean): String {
        // Bad input fails before any status change. Cleartext local servers are accepted only when
        // allowLocalCleartext is set.
        val server = ServerUrl.normalize(serverInput, allowLocalCleartext)
            ?: throw SignInException(SignInError.InvalidServer)
        _signInStatus.value = SignInStatus.Registering
        // A client cached for this server is reused, and registration happens only on a cache
        // miss.
        val clientId = clients.get(server) ?: register(server)
        // Each attempt gets a fresh verifier and state. They are saved before the URL is returned
        // so completeSignIn can match the callback.
        val verifier = Pkce.newVerifier(random)
        val state = Pkce.newState(random)
        pending.save(
            PendingAuth(
                server = server,
                clientId = clientId,
                state = state,
                verifier = verifier,
                createdAt = clock(),
            ),
        )
        _signInStatus.value = SignInStatus.WaitingForBrowser
        // Only the S256 challenge goes into the URL; the verifier is sent later, in the token
        // exchange. With allowAnswers the scope becomes "mcp:read mcp:reply".
        return (server + "/oauth/authorize").toHttpUrl().newBuilder()
            .addQueryParameter("response_type", "code")
            .addQueryParameter("client_id", clientId)
            .addQueryParameter("redirect_uri", redirectUri)
            .addQueryParameter("code_challenge", Pkce.challenge(verifier))
            .addQueryParameter("code_challenge_method", "S256")
            .addQueryParameter("state", state)
            .addQueryParameter(
                "scope",
                if (allowAnswers) SCOPE_READ_AND_ANSWER else SCOPE_READ,
            )
            .build()
            .toString()
    }

    private suspend fun register(server: String): String {
        val body = json.encodeToString(
            RegistrationRequest.serializer(),
            RegistrationRequest(AuthConfig.CLIENT_NAME, listOf(redirectUri)),
        ).toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url(server + "/oauth/register")
            .post(body)
            .build()
        http.newCall(request).await().use { response ->
            val raw = response.body?.string().orEmpty()
            // Checked before the generic success test so this specific 400 maps to
            // RedirectNotAllowed rather than RegistrationFailed.
            if (response.code == 400 &&
                ErrorBodies.code(raw) == "invalid_redirect_uri"
            ) {
                throw SignInException(SignInError.RedirectNotAllowed)
            }
            if (!response.isSuccessful) {
                throw SignInException(SignInError.RegistrationFailed)
            }
            // A body that fails to decode or has a blank client id counts as failure. The id is
            // cached only after it passes this check.
            val registered = decodeOrNull(RegistrationResponse.serializer(), raw)
            val clientId = registered?.clientId?.takeIf { it.isNotBlank() }
                ?: throw SignInException(SignInError.RegistrationFailed)
            clients.put(server, clientId)
            return clientId
        }
    }

    /** Validates the browser callback and exchanges its code with PKCE. */
    suspend fun completeSignIn(redirectUrl: String) = withContext(Dispatchers.IO) {
        try {
            finishFlow(redirectUrl)
        } catch (failure: SignInException) {
            _signInStatus.value = SignInStatus.Failed(failure.error)
        } catch (_: IOException) {
            _signInStatus.value = SignInStatus.Failed(SignInError.Network)
        }
    }

    private suspend fun finishFlow(redirectUrl: String) {
        // The current time is passed to load. A null result means there is no usable attempt, so
        // it fails with NoPending.
        val pendingAuth = pending.load(clock())
            ?: throw SignInException(SignInError.NoPending)
        // The callback is checked against the configured redirect URI and the state saved for this
        // attempt.
        when (val redirect = OAuthRedirect.parse(redirectUrl, redirectUri, pendingAuth.state)) {
            is RedirectResult.Failure -> {
                // Only AccessDenied and ServerError discard the pending record. For other reasons
                // it stays, so a later valid callback can still complete.
                when (redirect.reason) {
                    // Terminal provider failures discard the pending verifier.
                    RedirectFailure.AccessDenied,
                    RedirectFailure.ServerError -> pending.clear()

                    else -> Unit
                }
                throw SignInException(
                    when (redirect.reason) {
                        RedirectFailure.AccessDenied -> SignInError.Denied
                        RedirectFailure.ServerError -> SignInError.TokenFailed
                        else -> SignInError.InvalidRedirect
                    },
                )
            }

            is RedirectResult.Success -> {
                // A valid OAuth redirect consumes its one-use verifier before the network exchange.
                pending.clear()
                // Reached only after pending has been cleared, so a repeated callback fails with
                // NoPending.
                _signInStatus.value = SignInStatus.Exchanging
                exchange(pendingAuth, redirect.code)
            }
        }
    }

    private suspend fun exchange(pendingAuth: PendingAuth, code: String) {
        // Sends the same redirect_uri used in the authorize URL, plus the verifier that matches
        // the earlier challenge.
        val body = FormBody.Builder()
            .add("grant_type", "authorization_code")
            .add("code", code)
            .add("client_id", pendingAuth.clientId)
            .add("redirect_uri", redirectUri)
            .add("code_verifier", pendingAuth.verifier)
            .build()
        val request = Request.Builder().url(pendingAuth.server + "/oauth/token").post(body).build()
        http.newCall(request).await().use { response ->
            val raw = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // Drops the cached client so the next beginSignIn registers a new one.
                if (ErrorBodies.code(raw) == "invalid_client") {
                    clients.remove(pendingAuth.server)
                    throw SignInException(SignInError.ClientRejected)
                }
                throw SignInException(SignInError.TokenFailed)
            }
            // Both tokens must be non-blank. A session without a refresh token could never be
            // renewed.
            val tokens = decodeOrNull(TokenResponse.serializer(), raw)
                ?.takeIf { it.accessToken.isNotBlank() && it.refreshToken.isNotBlank() }
                ?: throw SignInException(SignInError.TokenFailed)

            val accountKey = AccountKey.of(pendingAuth.server, pendingAuth.clientId)
            val newSession = StoredSession(
                server = pendingAuth.server,
                clientId = pendingAuth.clientId,
                refreshToken = tokens.refreshToken,
                accountKey = accountKey,
            )
            // Captured before it is overwritten so the old refresh token can be revoked once the
            // new one is stored.
            val previous = session
            // Persisted before any in-memory field changes, so a throwing save leaves the old
            // session in place.
            tokenStore.save(newSession)
            session = newSession
            installAccessToken(tokens)
            // Stops a later restoreIfNeeded from reloading over the new session.
            restored = true
            _state.value = AuthState.SignedIn(pendingAuth.server, pendingAuth.clientId, accountKey)
            _signInStatus.value = SignInStatus.Idle
            // Best effort by design: local access is already usable.
            if (previous != null && previous.refreshToken != newSession.refreshToken) {
                // Skipped when there was no earlier session or the server returned the same
                // refresh token.
                revokeQuietly(previous.server, previous.clientId, previous.refreshToken)
            }
        }
    }

    suspend fun credentials(): Credentials {
        if (!restored) restore()
        val current = session ?: throw ApiError.AuthExpired
        // Lock-free fast path while the in-memory token is still fresh.
        freshToken()?.let { return Credentials(current.server, it) }
        refreshMutex.withLock {
            // Checked again under the mutex so coroutines that waited reuse the token just
            // refreshed instead of rotating again.
            if (freshToken() == null) {
                refreshLocked()
            }
        }
        // Null here means markExpired or clearLocal ran in the meantime. The captured server is
        // the fallback if session is now null.
        val token = freshToken() ?: throw ApiError.AuthExpired
        return Credentials(session?.server ?: current.server, token)
    }

    /**
     * Refresh only after discovering that exactly [failedToken] was rejected.
     * A newer token observed under the mutex is reused without spending another rotation.
     */
    suspend fun refreshAfterUnauthorized(failedToken: String): Boolean =
        refreshMutex.withLock {
            // Example: failedToken "A" while accessToken is "B" returns true with no request. If
            // accessToken is null or still "A", a refresh runs.
            if (session == null) return@withLock false
            val current = accessToken
            if (current != null && current != failedToken) return@withLock true
            // Network, server, client and bad-response errors propagate. Only AuthExpired becomes
            // false.
            try {
                refreshLocked()
                true
            } catch (_: ApiError.AuthExpired) {
                false
            }
        }

    private fun freshToken(): String? {
        val token = accessToken ?: return null
        // The token is treated as stale 30 seconds early. Expiring at 100,000 ms, it is returned
        // only while clock() is below 70,000.
        return token.takeIf { clock() < accessExpiresAt - EXPIRY_SKEW_MILLIS }
    }

    /**
     * Callers must hold refreshMutex. This function does no locking of its own around the HTTP
     * call.
     */
    private suspend fun refreshLocked() {
        val current = session ?: throw ApiError.AuthExpired
        // Recorded before the network call so the commit can tell whether the session was expired
        // or cleared meanwhile.
        val startingEpoch = epoch.get()
        val body = FormBody.Builder()
            .add("grant_type", "refresh_token")
            .add("refresh_token", current.refreshToken)
            .add("client_id", current.clientId)
            .build()
        val request = Request.Builder().url(current.server + "/oauth/token").post(body).build()
        val (status, raw) = try {
            http.newCall(request).await().use { it.code to it.body?.string().orEmpty() }
        } catch (failure: IOException) {
            throw ApiError.Network(failure)
        }
        // Only invalid_grant and invalid_client end the session. For example, a 503 without a code
        // throws Server(503) and a 429 without a code throws Client("http_429", 429), both keeping
        // the session for a retry.
        if (status !in 200..299) {
            val code = ErrorBodies.code(raw)
            if (code != "invalid_grant" && code != "invalid_client") {
                throw when {
                    status in 500..599 -> ApiError.Server(status)
                    else -> ApiError.Client(code ?: "http_$status", status)
                }
            }
            if (code == "invalid_client") clients.remove(current.server)
            markExpired()
            throw ApiError.AuthExpired
        }

        val tokens = decodeOrNull(TokenResponse.serializer(), raw)
            ?.takeIf { it.accessToken.isNotBlank() && it.refreshToken.isNotBlank() }
            ?: throw ApiError.BadResponse()
        // Server, client id and account key carry over; only the refresh token changes.
        val rotated = current.copy(refreshToken = tokens.refreshToken)

        // HTTP work is outside the commit lock; the second generation check owns atomicity.
        var committed = false
        synchronized(commitLock) {
            // Uses identity (===), so even an equal session written by another path blocks the
            // commit.
            if (epoch.get() == startingEpoch && session === current) {
                tokenStore.save(rotated)
                session = rotated
                installAccessToken(tokens)
                committed = true
            }
        }
        // The newly issued refresh token will never be stored, so it is revoked before reporting
        // the session as expired.
        if (!committed) {
            revokeQuietly(current.server, current.clientId, tokens.refreshToken)
            throw ApiError.AuthExpired
        }
    }

    private fun installAccessToken(tokens: TokenResponse) {
        accessToken = tokens.accessToken
        // expiresIn 3600 gives now plus 3,600,000 ms. expiresIn 10 is raised to 60, giving now
        // plus 60,000 ms, which leaves 30 seconds of freshness after the skew.
        accessExpiresAt = clock() + maxOf(tokens.expiresIn, MIN_LIFETIME_SECONDS) * 1000
    }

    /** Discards all credentials after the server rejected them. */
    fun markExpired() {
        // Increment under the same lock used by refresh commit so an
        // in-flight save cannot publish a stale rotated token afterward.
        synchronized(commitLock) {
            epoch.incrementAndGet()
            tokenStore.clear()
            session = null
            accessToken = null
            accessExpiresAt = 0L
            // Stops a later restoreIfNeeded from reloading the cleared store into session.
            restored = true
            // expired marks a server rejection, unlike the plain SignedOut that clearLocal
            // publishes.
            _state.value = AuthState.SignedOut(expired = true)
        }
    }

    /** Revokes the stored refresh token at the server. */
    suspend fun revokeRefreshToken() {
        // Does nothing when there is no session. Network errors propagate, the response status is
        // ignored, and local state is left unchanged.
        withContext(Dispatchers.IO) {
            val current = session ?: return@withContext
            val body = FormBody.Builder()
                .add("token", current.refreshToken)
                .add("client_id", current.clientId)
                .build()
            val request = Request.Builder().url(current.server + "/oauth/revoke").post(body).build()
            http.newCall(request).await().use { }
        }
    }

    /**
     * Unlike markExpired, this also drops any pending sign-in and resets the sign-in status.
     */
    fun clearLocal() {
        // Bumping the epoch under commitLock keeps an in-flight refresh from committing afterwards.
        synchronized(commitLock) {
            epoch.incrementAndGet()
            tokenStore.clear()
            pending.clear()
            session = null
            accessToken = null
            accessExpiresAt = 0L
            restored = true
            _signInStatus.value = SignInStatus.Idle
            _state.value = AuthState.SignedOut()
        }
    }

    /** Best-effort bounded revocation of a superseded refresh token. */
    private suspend fun revokeQuietly(server: String, clientId: String, refreshToken: String) {
        try {
            val body = FormBody.Builder()
                .add("token", refreshToken)
                .add("client_id", clientId)
                .build()
            val request = Request.Builder().url("$server/oauth/revoke").post(body).build()
            // A client derived from http with a three-second call timeout, so revocation cannot
            // hold up a sign-in or refresh for long.
            http.newBuilder()
                .callTimeout(REVOKE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build()
                .newCall(request)
                .await()
                .use { }
        } catch (_: IOException) {
            // Revocation is best effort.
        }
    }

    /**
     * kotlinx serialization failures extend IllegalArgumentException, so malformed JSON or missing
     * fields yield null instead of throwing.
     */
    private fun <T> decodeOrNull(serializer: KSerializer<T>, text: String): T? =
        try {
            json.decodeFromString(serializer, text)
        } catch (_: IllegalArgumentException) {
            null
        }

    private companion object {
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        /**
         * Safety margin subtracted from the expiry in freshToken.
         */
        const val EXPIRY_SKEW_MILLIS = 30_000L
        /**
         * Lower bound on the lifetime used in installAccessToken, protecting against tiny or zero
         * expires_in values.
         */
        const val MIN_LIFETIME_SECONDS = 60L
        const val REVOKE_TIMEOUT_SECONDS = 3L
    }
}
