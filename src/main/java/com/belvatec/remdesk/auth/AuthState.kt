/*
 * Models the three states the UI renders: loading before the stored session is read, signed out,
 * and signed in with its server, client ID and account key.
 */
package com.belvatec.remdesk.auth

/** The authentication state the UI renders. */
public sealed interface AuthState {
    /** The stored session has not been read yet. */
    public object Loading : AuthState

    /**
     * The flag defaults to false, so the two kinds of signed-out state differ only by this value.
     */
    public data class SignedOut(
        val expired: Boolean = false,
    ) : AuthState

    /** @param server the signed-in server. */
    public data class SignedIn(
        val server: String,
        val clientId: String,
        val accountKey: String,
    ) : AuthState
}
