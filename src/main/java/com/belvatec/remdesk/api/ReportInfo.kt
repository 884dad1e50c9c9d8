/*
 * Serializable report state of a task; every field has a default, so JSON without a given key
 * still decodes.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.Serializable

/**
 * Состояние «отчёта» задачи.
 */
@Serializable
data class ReportInfo(
    val available: Boolean = false,
    val complete: Boolean = true,
    val bytes: Long = 0,
    val reason: String = "",
    /** `"output"` | `"result"`. */
    val kind: String = KIND_RESULT,
) {
    /**
     * Exact match on "output"; any other kind string, unknown ones included, reads as false.
     */
    val isOutput: Boolean get() = kind == KIND_OUTPUT

    companion object {
        const val KIND_OUTPUT = "output"
        const val KIND_RESULT = "result" // и дефолт при отсутствии поля
    }
}
