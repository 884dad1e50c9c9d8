/*
 * Models a kotlinx-serializable settings document that pairs requested values with effective ones,
 * tagged by schema version and revision.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Capabilities stays an untyped JsonObject, so any object shape decodes.
 */
@Serializable
data class CentavraSettings(
    val schema_version: Int,
    val revision: String,
    val requested: RequestedCentavraSettings,
    val effective: EffectiveCentavraSettings,
    val capabilities: JsonObject,
)
