/*
 * Serializable section holding a default string, its meaning, and the available options.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.Serializable

@Serializable
data class TierCatalogSection(
    val default: String,
    val meaning: String,
    val options: List<CatalogOption>,
)
