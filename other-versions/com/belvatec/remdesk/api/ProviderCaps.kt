/*
 * Serializable capability record whose snake_case property names are used directly as the
 * serialized keys.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.Serializable

@Serializable
data class ProviderCaps(
    val authority: String,
    val kind: String,
    val period: String,
    val client_may_raise: Boolean,
    val usage_display: String,
)
