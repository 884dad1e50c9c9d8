/*
 * Groups catalog options into one section that names a default.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.Serializable

/**
 * Both fields are required when decoding, since neither has a default value.
 */
@Serializable
data class CatalogSection(val default: String, val options: List<CatalogOption>)
