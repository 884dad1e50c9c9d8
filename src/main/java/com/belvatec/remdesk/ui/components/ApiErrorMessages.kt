/*
 * Picks the string resource that tells the user about an API failure.
 */
package com.belvatec.remdesk.ui.components

import androidx.annotation.StringRes
import com.belvatec.remdesk.R
import com.belvatec.remdesk.api.ApiError

/** The message for this failure; anything without its own text reads as a server error. */
@StringRes
fun ApiError.messageRes(): Int = when {
    this is ApiError.Network -> R.string.error_network
    this is ApiError.AuthExpired -> R.string.login_expired
    this is ApiError.KillSwitch -> R.string.banner_kill_switch
    this is ApiError.Client && (status == 403 || code == "insufficient_scope") -> R.string.error_no_read_access
    this is ApiError.NotFound -> R.string.result_not_found
    else -> R.string.error_server
}
