/*
 * Models sign-in progress as fixed stages plus a Failed state carrying its SignInError.
 */
package com.belvatec.remdesk.auth

sealed interface SignInStatus {
    object Idle : SignInStatus
    object Registering : SignInStatus
    object WaitingForBrowser : SignInStatus
    object Exchanging : SignInStatus
    data class Failed(val error: SignInError) : SignInStatus
}
