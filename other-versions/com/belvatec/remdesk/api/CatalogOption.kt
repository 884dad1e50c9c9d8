package com.belvatec.remdesk.api

import kotlinx.serialization.Serializable

/** A single catalog entry. */
@Serializable
data class CatalogOption(
    val id: String,
    val availability: String,
    val enforcement: String,
    val selectable: Boolean,
    val reason: String? = null,
    val execution_modes: List<String> = emptyList(),
    val dispatch: Map<String, String> = emptyMap(),
)
