/*
 * Serializes a chosen id with its selection_source; property names become the keys unchanged.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.Serializable

@Serializable
data class SettingChoice(
    val id: String,
    val selection_source: String,
)
