/*
 * Holds the fixed redirect URI and client name used when registering and signing in with OAuth.
 */
package com.belvatec.remdesk.auth

/** Fixed OAuth client metadata. */
internal object AuthConfig {
    const val REDIRECT_URI: String = "com.belvatec.remdesk.debug:/oauth2redirect"

    const val CLIENT_NAME: String = "BELVATEC RemDesk Android"
}
