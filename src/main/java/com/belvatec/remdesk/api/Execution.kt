/*
 * Execution states keyed by their wire strings. fromWire scans the entries in order for an exact
 * match.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.Serializable

// An unrecognized wire value becomes [Unknown] (decoded by [fromWire]) instead of failing to parse.
@Serializable(with = ExecutionSerializer::class)
enum class Execution(val wire: String) {
    Completed("completed"),
    Failed("failed"),
    Cancelled("cancelled"),
    NeedsInput("needs_input"),
    Running("running"),
    Unknown("unknown");

    companion object {
        /**
         * The comparison is case-sensitive, so "Completed" or an empty string becomes Unknown.
         */
        fun fromWire(value: String): Execution = entries.firstOrNull { it.wire == value } ?: Unknown
    }
}
