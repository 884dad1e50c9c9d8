/*
 * Wraps requested settings under one serializable field named requested.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.Serializable

@Serializable
data class SettingsUpdate(
    val requested: RequestedCentavraSettings,
)
