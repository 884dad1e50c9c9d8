/*
 * Models a reply's JSON object; both string fields default to empty when absent.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.Serializable

@Serializable
data class ItemReplyDto(
    val at: String = "",
    val text: String = "",
)
