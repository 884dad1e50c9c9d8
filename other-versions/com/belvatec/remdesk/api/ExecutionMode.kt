/*
 * Serializable record of a mode's id, availability, enforcement and description, all required when
 * decoding.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.Serializable

@Serializable
data class ExecutionMode(
    val id: String,
    val availability: String,
    val enforcement: String,
    val description: String,
)
