/*
 * Models one inbox entry decoded from JSON: run and task identifiers, execution and verification
 * state, repository and provenance details, and optional evidence, cost and reply blocks. Two
 * computed properties derive a timestamp and a provenance flag from the decoded strings without
 * storing anything extra.
 */
package com.belvatec.remdesk.api

import java.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload that omits a key decodes to an empty string, zero, a
 * fallback enum value or null instead of failing; SerialName maps the snake_case keys onto
 * camelCase properties.
 */
@Serializable
data class InboxItem(
    val id: String = "",
    val seq: Long = 0L,
    val project: String = "",
    val runtime: String = "",
    @SerialName("run_id") val runId: String = "",
    @SerialName("session_id") val sessionId: String = "",
    @SerialName("task_id") val taskId: String = "",
    val title: String = "",
    val execution: Execution = Execution.Unknown,
    val verification: Verification = Verification.Reported,
    @SerialName("occurred_at") val occurredAt: String = "",
    val report: ReportInfo = ReportInfo(),
    val repository: String = "",
    @SerialName("head_sha") val headSha: String = "",
    @SerialName("pr_url") val prUrl: String = "",
    val executor: String = "",
    val model: String = "",
    val orchestrator: String = "",
    @SerialName("session_manager") val sessionManager: String = "",
    val reviewer: String = "",
    @SerialName("root_task_id") val rootTaskId: String = "",
    @SerialName("parent_run_id") val parentRunId: String = "",
    @SerialName("verification_claim") val verificationClaim: String = "",
    @SerialName("verification_evidence") val evidence: EvidenceDto? = null,
    val cost: CostDto? = null,
    @SerialName("stop_reason") val stopReason: String = "",
    @SerialName("task_outcome") val taskOutcome: String = "",
    @SerialName("operator_decision") val operatorDecision: String = "",
    val backfill: String = "",
    val reply: ItemReplyDto? = null
) {
    /**
     * Has no backing field, so parseInstant runs on every read of occurredAt, and repeated reads,
     * such as during sorting, repeat the parse.
     */
    val occurredInstant: Instant? get() = parseInstant(occurredAt)

    /** True if any of the provenance fields is non-blank. */
    val hasProvenance: Boolean
        get() = executor.isNotBlank() || model.isNotBlank() ||
            orchestrator.isNotBlank() || sessionManager.isNotBlank() ||
            reviewer.isNotBlank() || rootTaskId.isNotBlank() ||
            parentRunId.isNotBlank()
}
