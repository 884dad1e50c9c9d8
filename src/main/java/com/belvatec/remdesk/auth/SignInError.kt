/*
 * Enumerates the failure reasons that a sign-in attempt can report.
 */
package com.belvatec.remdesk.auth

enum class SignInError {
    InvalidServer,
    RedirectNotAllowed,
    RegistrationFailed,
    Network,
    Denied,
    InvalidRedirect,
    NoPending,
    TokenFailed,
    ClientRejected,
    NoBrowser,
}
