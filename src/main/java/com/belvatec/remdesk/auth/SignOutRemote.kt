/*
 * Declares the three suspending remote calls SignOutCoordinator runs, each under its own timeout.
 */
package com.belvatec.remdesk.auth

/**
 * Remote calls made during sign-out.
 */
interface SignOutRemote {
    suspend fun revokeDevice()
    suspend fun deleteFcmToken()
    suspend fun revokeRefreshToken()
}
