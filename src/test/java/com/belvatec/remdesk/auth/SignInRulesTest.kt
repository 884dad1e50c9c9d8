/*
 * The sign-in rules: OAuthRedirect.parse (target, state, error, code, in that order),
 * ServerUrl.normalize (scheme, cleartext opt-in, userinfo, port, IPv6) and Pkce (S256 challenge,
 * verifier and state form). Plain JUnit: none of them needs Android.
 */
package com.belvatec.remdesk.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInRulesTest {
    private fun parse(url: String) = OAuthRedirect.parse(url, "com.x:/oauth2redirect", "s1")

    private fun failure(reason: RedirectFailure, detail: String? = null) = RedirectResult.Failure(reason, detail)

    @Test
    fun redirectChecksTargetThenStateThenErrorThenCode() {
        assertEquals(RedirectResult.Success("abc"), parse("com.x:/oauth2redirect?code=abc&state=s1"))
        // The scheme is case-insensitive, values are decoded ('+' is a space), the first state wins.
        assertEquals(
            RedirectResult.Success("a+b c"),
            parse("COM.X:/oauth2redirect?state=s1&state=s2&code=a%2Bb+c"),
        )
        for (url in listOf(
            "com.x:/other?code=c&state=s1",
            "https://host/oauth2redirect?code=c&state=s1",
            "com.x:oauth2redirect?code=c&state=s1",
            "com.x:/oauth 2redirect?code=c&state=s1",
            "/oauth2redirect?code=c&state=s1",
        )) {
            assertEquals(url, failure(RedirectFailure.WrongTarget), parse(url))
        }
        // A foreign or missing state fails before the error is read.
        assertEquals(failure(RedirectFailure.StateMismatch), parse("com.x:/oauth2redirect?error=access_denied&state=s2"))
        assertEquals(failure(RedirectFailure.StateMismatch), parse("com.x:/oauth2redirect?state=s2&state=s1&code=c"))
        assertEquals(failure(RedirectFailure.StateMismatch), parse("com.x:/oauth2redirect?code=c"))
        // Any error wins over a code; only access_denied is a denial.
        assertEquals(
            failure(RedirectFailure.AccessDenied, "access_denied"),
            parse("com.x:/oauth2redirect?code=c&error=access_denied&state=s1"),
        )
        assertEquals(
            failure(RedirectFailure.ServerError, "temporarily_unavailable"),
            parse("com.x:/oauth2redirect?state=s1&error=temporarily_unavailable"),
        )
        assertEquals(failure(RedirectFailure.MissingCode), parse("com.x:/oauth2redirect?state=s1&code="))
        assertEquals(failure(RedirectFailure.MissingCode), parse("com.x:/oauth2redirect?state=s1"))
    }

    @Test
    fun serverUrlKeepsOnlySchemeHostAndNonDefaultPort() {
        assertEquals("https://example.com", ServerUrl.normalize("  Example.COM/mcp?x=1 "))
        assertEquals("https://example.com", ServerUrl.normalize("https://example.com:443/"))
        assertEquals("https://example.com:8443", ServerUrl.normalize("https://example.com:8443"))
        assertEquals("https://[::1]:8443", ServerUrl.normalize("https://[::1]:8443/x"))
        for (bad in listOf("", "   ", "ftp://example.com", "https://user:pw@example.com", "http://example.com")) {
            assertNull(bad, ServerUrl.normalize(bad))
        }
        // Cleartext only with the opt-in, and only to the emulator host or loopback.
        assertNull(ServerUrl.normalize("http://127.0.0.1:8080"))
        assertEquals("http://127.0.0.1:8080", ServerUrl.normalize("http://127.0.0.1:8080", allowLocalCleartext = true))
        assertEquals("http://10.0.2.2", ServerUrl.normalize("http://10.0.2.2:80", allowLocalCleartext = true))
        assertNull(ServerUrl.normalize("http://example.com", allowLocalCleartext = true))
    }

    @Test
    fun pkceChallengeIsS256OfTheVerifierAndSecretsHaveTheirForm() {
        // RFC 7636, appendix B.
        assertEquals(
            "E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM",
            Pkce.challenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"),
        )
        val verifier = Pkce.newVerifier()
        assertTrue(verifier, Regex("[A-Za-z0-9._~-]{64}").matches(verifier))
        assertNotEquals(verifier, Pkce.newVerifier())
        val state = Pkce.newState()
        assertTrue(state, Regex("[A-Za-z0-9_-]{43}").matches(state))
        assertNotEquals(state, Pkce.newState())
    }
}
