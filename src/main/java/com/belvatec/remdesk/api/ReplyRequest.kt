/*
 * Serializable body for posting reply text to an item, with snake_case keys for both ids.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReplyRequest(
    @SerialName("item_id") val itemId: String,
    val text: String,
    @SerialName("client_reply_id") val clientReplyId: String,
)
