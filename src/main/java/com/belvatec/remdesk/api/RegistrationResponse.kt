/*
 * Serializable reply of the OAuth dynamic client registration; a missing client_id decodes as an
 * empty string.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegistrationResponse(@SerialName("client_id") val clientId: String = "")
