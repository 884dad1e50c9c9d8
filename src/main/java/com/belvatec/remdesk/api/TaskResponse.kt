/*
 * Decodes a task's JSON reply. Every field has a default, so a missing key yields an empty value
 * instead of an error.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TaskResponse(
    @SerialName("root_task_id") val rootTaskId: String = "",
    val runs: List<InboxItem> = emptyList(),
    val facts: TaskFactsDto = TaskFactsDto(),
)
