/*
 * Turns the ids that daemons record for executors and evidence sources into display names.
 */
package com.belvatec.remdesk.api

/** Display names of known agent ids. */
object AgentNames {
    private val known = mapOf(
        "claude-code" to "Claude Code",
        "codex" to "Codex",
    )

    /** The display name of [raw]; a blank id stays blank and an unknown id passes through. */
    fun display(raw: String): String = known[raw.trim()] ?: raw
}
