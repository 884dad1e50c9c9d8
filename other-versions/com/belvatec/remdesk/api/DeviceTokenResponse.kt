package com.belvatec.remdesk.api

import kotlinx.serialization.Serializable

/**
 * DeviceTokenResponse — resposta com o token do dispositivo:
 * `{access_token, token_type, expires_in, scope, credential_id}`.
 */
@Serializable
private data class DeviceTokenResponse(
    val access_token: String,
    val token_type: String,
    val expires_in: Int,
    val scope: String,
    val credential_id: String,
)
