/*
 * Serializable list of string ids; a missing field decodes as empty.
 */
package com.belvatec.remdesk.data

import kotlinx.serialization.Serializable

@Serializable
internal data class IdList(val ids: List<String> = emptyList())
