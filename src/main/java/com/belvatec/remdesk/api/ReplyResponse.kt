/*
 * Decoded reply result, where missing fields fall back to an empty reply and created false.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.Serializable

@Serializable
data class ReplyResponse(
    val reply: ItemReplyDto = ItemReplyDto(),
    val created: Boolean = false,
)
