/*
 * Immutable holder of an access token, its credential id and an integer expiresIn; it has no
 * @Serializable annotation.
 */
package com.belvatec.remdesk.api

data class ScopedCredential(
    val accessToken: String,
    val credentialId: String,
    val expiresIn: Int,
)
