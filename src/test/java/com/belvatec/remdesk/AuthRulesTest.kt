/*
 * AuthRepository's refresh rules (plain JUnit): what a successful refresh commits and how long its
 * token counts as fresh, which failures keep the session, which end it, and that a refresh
 * overtaken by markExpired is not committed and its new refresh token is revoked.
 */
package com.belvatec.remdesk

import com.belvatec.remdesk.api.ApiError
import com.belvatec.remdesk.api.remDeskJson
import com.belvatec.remdesk.auth.AuthRepository
import com.belvatec.remdesk.auth.AuthState
import com.belvatec.remdesk.auth.ClientRegistry
import com.belvatec.remdesk.auth.PendingAuthStore
import com.belvatec.remdesk.auth.SecretBox
import com.belvatec.remdesk.auth.StoredSession
import com.belvatec.remdesk.auth.TokenStore
import com.belvatec.remdesk.data.AppPaths
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class AuthRulesTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Lazy, so the folders are made inside a test, once the TemporaryFolder rule has set up its
     * root; two fresh folders are passed to AppPaths.
     */
    private val paths by lazy { AppPaths(tmp.newFolder(), tmp.newFolder()) }
    private val store by lazy { TokenStore(paths, PlainBox, remDeskJson) }
    private val clients by lazy { ClientRegistry(paths, remDeskJson) }

    /** "path token" of every request: the refresh token sent, or the token revoked. */
    private val calls = ArrayList<String>()
    /**
     * Every intercepted request gets this reply; tests swap it to script the server, and by
     * default it grants access token A1 with refresh token R1.
     */
    private var answer: (Request) -> Response = { ok(it, "A1", "R1") }
    /**
     * A fake clock in milliseconds handed to AuthRepository, so tests step across the freshness
     * boundary without waiting.
     */
    private var now = 1_000_000L
    private val auth by lazy { newAuth() }

    @Test
    fun successCommitsTheRotatedTokenWhichStaysFreshUntilTheSkew() = runBlocking {
        // The first call spends the stored R0 and commits the rotated R1 in place of it.
        assertEquals("A1", auth.credentials().accessToken)
        assertEquals(SESSION.copy(refreshToken = "R1"), store.load())
        // expires_in 10 is raised to 60 s, less 30 s of skew.
        now += 29_000
        // At 29 s the token is still inside the 30 s window (60 s floor minus 30 s skew), so no
        // second request is made.
        assertEquals("A1", auth.credentials().accessToken)
        assertEquals(1, calls.size)
        // At 31 s the window has passed, so the next call refreshes with R1.
        now += 2_000
        answer = { ok(it, "A2", "R2") }
        assertEquals("A2", auth.credentials().accessToken)
        assertEquals(listOf("/oauth/token R0", "/oauth/token R1"), calls)
        // A 401 on a token already replaced spends no rotation.
        assertTrue(auth.refreshAfterUnauthorized("A1"))
        assertEquals(2, calls.size)
    }

    @Test
    fun transientFailuresKeepTheSession() = runBlocking {
        val failures = listOf<(Request) -> Response>(
            { throw IOException("down") },
            { reply(it, 503, "") },
            { reply(it, 429, "") },
            { reply(it, 400, """{"error":"invalid_request"}""") },
            { reply(it, 200, """{"access_token":"A1","expires_in":60}""") },
        )
        // Each failure is tried against the same repository, which yields the ApiError code, or
        // "none" if credentials succeeded.
        val codes = failures.map { failure ->
            answer = failure
            try {
                auth.credentials()
                "none"
            } catch (e: ApiError) {
                e.code
            }
        }
        assertEquals(listOf("network", "http_503", "http_429", "invalid_request", "bad_response"), codes)
        // Nothing was committed: the store still holds R0, so the session can retry.
        assertEquals(SESSION, store.load())
        assertTrue(auth.state.value is AuthState.SignedIn)
        answer = { ok(it, "A1", "R1") }
        assertEquals("A1", auth.credentials().accessToken)
    }

    @Test
    fun refusedRefreshEndsTheSessionAndARejectedClientIsForgotten() = runBlocking {
        // This commits R1, so the refusal below is for R1.
        auth.credentials()
        answer = { reply(it, 400, """{"error":"invalid_grant"}""") }
        assertFalse(auth.refreshAfterUnauthorized("A1"))
        assertEquals(AuthState.SignedOut(expired = true), auth.state.value)
        assertNull(store.load())
        // invalid_grant ends the session but leaves the client registration in place.
        assertEquals("cli", clients.get(SERVER))
        // After the expiry no further token request is sent, as the unchanged calls list on the
        // next line shows.
        assertAuthExpired { auth.credentials() }
        assertEquals(listOf("/oauth/token R0", "/oauth/token R1"), calls)

        // invalid_client also drops the cached registration, so the next sign-in registers anew.
        store.save(SESSION)
        answer = { reply(it, 401, """{"error":"invalid_client"}""") }
        val second = newAuth()
        assertAuthExpired { second.credentials() }
        assertNull(clients.get(SERVER))
        assertNull(store.load())
    }

    @Test
    fun refreshOvertakenByExpiryIsNotCommittedAndItsTokenRevoked() = runBlocking {
        // markExpired runs while the token request is in flight, after the request was recorded.
        answer = { request ->
            // The session ends while the token request is on the wire.
            if (request.url.encodedPath == "/oauth/token") auth.markExpired()
            ok(request, "A1", "R1")
        }
        assertAuthExpired { auth.credentials() }
        // The R1 that the overtaken refresh received is revoked rather than stored.
        assertEquals(listOf("/oauth/token R0", "/oauth/revoke R1"), calls)
        assertNull(store.load())
        assertEquals(AuthState.SignedOut(expired = true), auth.state.value)
    }

    private fun newAuth(): AuthRepository {
        // The session is seeded only when the store is empty, so a repository built after a test
        // has saved a session keeps that one.
        if (store.load() == null) store.save(SESSION)
        clients.put(SERVER, "cli")
        val http = OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request()
            val form = request.body as FormBody
            // The token request carries refresh_token and the revoke request carries token; first
            // throws when neither is present, which fails the test.
            val token = (0 until form.size).first { form.name(it) == "refresh_token" || form.name(it) == "token" }
            // The recorded entry is the path and the token, for example "/oauth/token R0".
            synchronized(calls) { calls += request.url.encodedPath + " " + form.value(token) }
            answer(request)
        }.build()
        return AuthRepository(
            http, remDeskJson, store, clients, PendingAuthStore(paths, remDeskJson), clock = { now },
        )
    }

    /**
     * Returns only on ApiError.AuthExpired; any other exception propagates, and a normal return
     * fails.
     */
    private suspend fun assertAuthExpired(block: suspend () -> Unit) {
        try {
            block()
        } catch (e: ApiError.AuthExpired) {
            return
        }
        throw AssertionError("expected AuthExpired")
    }

    /**
     * Stores bytes unchanged, so the store needs no key and load() can be compared with SESSION
     * directly.
     */
    private object PlainBox : SecretBox {
        override fun seal(plain: ByteArray) = plain
        override fun open(sealed: ByteArray): ByteArray? = sealed
    }

    private companion object {
        const val SERVER = "https://remdesk.example"
        val SESSION = StoredSession(SERVER, "cli", "R0", "0123456789abcdef")

        /**
         * expires_in is 10, the value that the first test expects to be raised to 60 s.
         */
        fun ok(request: Request, access: String, refresh: String) = reply(
            request, 200,
            """{"access_token":"$access","refresh_token":"$refresh","expires_in":10,"token_type":"Bearer"}""",
        )

        fun reply(request: Request, code: Int, body: String): Response = Response.Builder()
            .request(request).protocol(Protocol.HTTP_1_1).code(code).message("")
            .body(body.toResponseBody()).build()
    }
}
