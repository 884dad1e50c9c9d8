/*
 * Wraps a DeviceError under an error key, matching nested JSON.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.Serializable

/**
 * Being private, it is visible only within this file.
 */
@Serializable
private data class DeviceErrorEnvelope(val error: DeviceError)
