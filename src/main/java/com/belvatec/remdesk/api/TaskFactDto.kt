/*
 * Carries one task fact through kotlinx.serialization, with run_id and item_id as snake_case keys.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys decode as empty strings and null evidence.
 */
@Serializable
data class TaskFactDto(
    val state: String = "",
    val text: String = "",
    @SerialName("run_id") val runId: String = "",
    @SerialName("item_id") val itemId: String = "",
    val evidence: EvidenceDto? = null,
)
