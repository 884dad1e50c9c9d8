/*
 * Validates and reads an OAuth authorization redirect using only java.net and no Android types.
 * parse first checks the target with hasValidTarget, then decodes the query once and checks state,
 * error and code in that order, returning the first failure found. split lowercases the scheme and
 * keeps the raw path and query, and queryOf turns the raw query into a decoded map in which the
 * first occurrence of a name wins.
 */
package com.belvatec.remdesk.auth

import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder
import java.util.Locale

/**
 * Parses the URL delivered to the OAuth redirect, checked against the registered
 * redirect URI and the expected `state`.
 */
public object OAuthRedirect {
    /**
     * Whether the redirect is addressed to the registered destination: the scheme
     * (case-insensitively) and the raw path must both match.
     */
    public fun hasValidTarget(
        url: String,
        redirectUri: String,
    ): Boolean {
        val actual = split(url) ?: return false
        val registered = split(redirectUri) ?: return false
        // Authority and query are ignored: "com.x:/oauth2redirect?code=a" and
        // "COM.X:/oauth2redirect" match "com.x:/oauth2redirect", but "com.x:/other" does not.
        return actual.scheme == registered.scheme && actual.path == registered.path
    }

    /**
     * @param expectedState the state minted when sign-in started; a mismatch fails
     *   before `error` or `code` is read.
     */
    public fun parse(
        url: String,
        redirectUri: String,
        expectedState: String,
    ): RedirectResult {
        if (!hasValidTarget(url, redirectUri)) return RedirectResult.Failure(RedirectFailure.WrongTarget)

        // split cannot return null here because hasValidTarget has already parsed the same URL.
        val query = queryOf(split(url)?.query)

        // Checked before `error` and `code`: a redirect with a foreign state is not read further.
        if (query["state"] != expectedState) return RedirectResult.Failure(RedirectFailure.StateMismatch)

        // Any error value takes precedence over a code in the same query; only "access_denied"
        // maps to AccessDenied, and every other value maps to ServerError.
        query["error"]?.let { error ->
            val failure =
                if (error == "access_denied") RedirectFailure.AccessDenied else RedirectFailure.ServerError
            return RedirectResult.Failure(failure, detail = error)
        }

        // An absent code, or "code=" which queryOf decodes to an empty string, yields MissingCode.
        return query["code"]?.takeIf(String::isNotBlank)?.let(RedirectResult::Success)
            ?: RedirectResult.Failure(RedirectFailure.MissingCode)
    }

    private fun split(url: String): Parts? =
        try {
            val parsed = URI(url)
            // A relative URI has no scheme and is rejected.
            val scheme = parsed.scheme?.lowercase(Locale.ROOT) ?: return null
            // An opaque URI such as "scheme:path" (no slash after the colon) has no raw path and
            // is rejected.
            val path = parsed.rawPath ?: return null
            Parts(scheme, path, parsed.rawQuery)
        } catch (_: URISyntaxException) {
            null
        }

    private class Parts(
        val scheme: String,
        val path: String,
        val query: String?,
    )

    private fun queryOf(query: String?): Map<String, String> {
        if (query.isNullOrEmpty()) return emptyMap()
        val result = linkedMapOf<String, String>()
        for (pair in query.split('&')) {
            if (pair.isEmpty()) continue
            val separator = pair.indexOf('=')
            // A pair without '=' becomes a name with an empty value, so "state" alone maps to "".
            val key = if (separator < 0) pair else pair.substring(0, separator)
            val value = if (separator < 0) "" else pair.substring(separator + 1)
            // A single bad escape must not discard a valid code elsewhere in the query.
            try {
                val name = URLDecoder.decode(key, "UTF-8")
                // Only the first occurrence of a name is kept, so "state=a&state=b" reads as "a";
                // URLDecoder also turns '+' into a space.
                if (name !in result) result[name] = URLDecoder.decode(value, "UTF-8")
            } catch (_: IllegalArgumentException) {
            }
        }
        return result
    }
}
