/*
 * Holds one catalog worker's fields, read and written through kotlinx.serialization.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.Serializable

/**
 * Serialized keys match the property names as written, underscores included.
 */
@Serializable
data class CatalogWorker(
    val id: String,
    val availability: String,
    val execution_mode: String,
    val enforcement: String,
    val selectable: Boolean,
)
