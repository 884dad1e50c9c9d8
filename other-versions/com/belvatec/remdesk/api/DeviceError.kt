/*
 * Carries a device error code string for JSON decoding.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.Serializable

@Serializable
internal data class DeviceError(val code: String)
