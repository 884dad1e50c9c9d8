/*
 * ErrorBodies.toApiError: how an HTTP error status and its JSON body (code as an object, a bare
 * string, blank or malformed) become the ApiError the screens and the retry rules act on.
 */
package com.belvatec.remdesk.api

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ErrorBodiesTest {
    private fun err(code: String) = """{"error":{"code":"$code","message":"m"}}"""

    private fun assertClient(code: String, status: Int, error: ApiError) {
        assertTrue("$error", error is ApiError.Client)
        assertEquals(code, error.code)
        assertEquals(status, (error as ApiError.Client).status)
    }

    @Test
    fun statusAndCodePickTheVariant() {
        assertSame(ApiError.NotFound, ErrorBodies.toApiError(404, err("kill_switch")))
        assertSame(ApiError.Unavailable, ErrorBodies.toApiError(503, err("journal_unavailable")))
        assertSame(ApiError.PushDisabled, ErrorBodies.toApiError(503, """{"error":"push_disabled"}"""))
        assertSame(ApiError.KillSwitch, ErrorBodies.toApiError(503, err("kill_switch")))
        assertClient("replies_not_configured", 503, ErrorBodies.toApiError(503, err("replies_not_configured")))
        assertClient("reply_store_unavailable", 503, ErrorBodies.toApiError(503, err("reply_store_unavailable")))
        assertClient("insufficient_scope", 403, ErrorBodies.toApiError(403, err("insufficient_scope")))
        // Without a usable code a 4xx is named by its status.
        for (body in listOf("", "not json", "[1]", """{"error":"  "}""", """{"error":{"code":null}}""", """{"error":[1]}""")) {
            assertClient("http_409", 409, ErrorBodies.toApiError(409, body))
        }
        // A 503 the app does not know, and other statuses, are server failures.
        for (status in listOf(503, 500, 302)) {
            val error = ErrorBodies.toApiError(status, err("whatever"))
            assertTrue("$status", error is ApiError.Server)
            assertEquals("http_$status", error.code)
        }
        // Only transient failures may be retried.
        assertTrue(ErrorBodies.toApiError(500, "").isRetryable)
        assertTrue(ApiError.Unavailable.isRetryable)
        assertFalse(ApiError.KillSwitch.isRetryable)
        assertFalse(ErrorBodies.toApiError(429, "").isRetryable)
    }
}
