package com.belvatec.remdesk.push

/**
 * Observable push-notification state: whether the server supports push (null
 * while unknown), where this installation's registration stands, the last push
 * failure, and whether a restart is required.
 */
data class PushStatus(
    val serverConfigured: Boolean? = null,
    val registration: Registration = Registration.Unknown,
    val lastError: String? = null,
    val restartRequired: Boolean = false,
)
