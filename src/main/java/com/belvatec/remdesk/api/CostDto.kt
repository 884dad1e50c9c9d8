/*
 * Serializable cost pair; a missing usd or source field decodes as an empty string.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.Serializable

@Serializable
data class CostDto(val usd: String = "", val source: String = "")
