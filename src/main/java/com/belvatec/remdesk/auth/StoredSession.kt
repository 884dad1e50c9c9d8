package com.belvatec.remdesk.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The persisted session, sealed inside `session.bin`. */
@Serializable
data class StoredSession(
    val server: String,
    @SerialName("client_id") val clientId: String,
    @SerialName("refresh_token") val refreshToken: String,
    /** Per-account storage key. */
    @SerialName("account_key") val accountKey: String,
)
