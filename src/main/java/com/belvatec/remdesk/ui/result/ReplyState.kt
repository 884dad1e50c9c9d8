/*
 * Tracks a reply send: idle, sending, then either sent or failed with a code.
 */
package com.belvatec.remdesk.ui.result

/** State of sending a reply. */
sealed interface ReplyState {
    object Idle : ReplyState
    object Sending : ReplyState
    data class Sent(val created: Boolean) : ReplyState
    data class Failed(val code: String) : ReplyState
}
