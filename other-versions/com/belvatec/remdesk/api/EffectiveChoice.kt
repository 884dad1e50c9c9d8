/*
 * Serializable record pairing an id with a status; reason may be absent and decodes as null.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.Serializable

@Serializable
data class EffectiveChoice(
    val id: String,
    val status: String,
    val reason: String? = null,
)
