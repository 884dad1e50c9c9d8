package com.belvatec.remdesk.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The in-flight PKCE handshake state, persisted so it survives the app
 * being killed while the browser is open. [createdAt] drives the TTL that
 * abandons a stale handshake.
 */
@Serializable
data class PendingAuth(
    val server: String,
    @SerialName("client_id") val clientId: String,
    val state: String,
    val verifier: String,
    @SerialName("created_at") val createdAt: Long,
)
