/*
 * Holds a task's facts decoded from JSON: per-key execution counts, the last execution read
 * through a custom serializer, and optional verification, outcome, decision and cost.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent JSON keys decode to an empty map, Execution.Unknown or
 * null instead of failing.
 */
@Serializable
data class TaskFactsDto(
    val executions: Map<String, Int> = emptyMap(),
    @SerialName("last_execution")
    @Serializable(with = ExecutionSerializer::class)
    val lastExecution: Execution = Execution.Unknown,
    val verification: TaskFactDto? = null,
    @SerialName("task_outcome") val taskOutcome: TaskFactDto? = null,
    @SerialName("operator_decision") val operatorDecision: TaskFactDto? = null,
    val cost: TaskCostDto? = null,
)
