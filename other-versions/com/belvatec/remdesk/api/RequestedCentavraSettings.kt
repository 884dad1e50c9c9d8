/*
 * Bundles three requested SettingChoice values into one serializable record, keyed by the property
 * names.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.Serializable

@Serializable
data class RequestedCentavraSettings(
    val primary_orchestrator: SettingChoice,
    val tier: SettingChoice,
    val per_task_limit: SettingChoice,
)
