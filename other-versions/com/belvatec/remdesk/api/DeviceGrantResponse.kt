/*
 * Serializable device-grant reply whose snake_case property names match the JSON keys directly.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails when any key is missing.
 */
@Serializable
private data class DeviceGrantResponse(
    val device_code: String,
    val user_code: String,
    val expires_in: Int,
    val interval: Int,
    val verification_uri: String,
    val verification_uri_complete: String,
    val scope: String,
)
