/*
 * Holds a task's cost summary decoded from snake_case JSON.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The USD upper bound stays a String, so decoding parses no number.
 */
@Serializable
data class TaskCostDto(
    @SerialName("usd_upper_bound") val usdUpperBound: String = "",
    @SerialName("runs_with_cost") val runsWithCost: Int = 0,
    @SerialName("runs_without_cost") val runsWithoutCost: Int = 0,
    val sources: List<String> = emptyList(),
)
