package com.belvatec.remdesk.auth

/**
 * The parsed outcome of the sign-in redirect. Exactly one variant, never
 * both a code and an error.
 */
sealed interface RedirectResult {
    /** The code delivered for this handshake. */
    data class Success(val code: String) : RedirectResult

    /**
     * No code, with a reason.
     *
     * [reason] is the stable category; [detail] is optional free text.
     */
    data class Failure(
        val reason: RedirectFailure,
        val detail: String? = null,
    ) : RedirectResult
}
