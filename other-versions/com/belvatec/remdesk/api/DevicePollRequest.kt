/*
 * Serializable body that carries a device code when polling the grant.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.Serializable

@Serializable private data class DevicePollRequest(val device_code: String)
