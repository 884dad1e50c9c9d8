/*
 * Serializable body requesting a device grant, with a default scope.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.Serializable

@Serializable private data class DeviceGrantRequest(val scope: String = "centavra:settings")
