/*
 * Serializable holder of a string-to-string map that decodes as empty when the field is absent.
 */
package com.belvatec.remdesk.auth

import kotlinx.serialization.Serializable

@Serializable
internal data class Registrations(val clients: Map<String, String> = emptyMap())
