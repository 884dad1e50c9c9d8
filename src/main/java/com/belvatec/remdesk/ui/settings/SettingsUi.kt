/*
 * An immutable snapshot emitted by SettingsViewModel.ui; these defaults are what the screen shows
 * before the first combined emission.
 */
package com.belvatec.remdesk.ui.settings

import com.belvatec.remdesk.push.NotificationState
import com.belvatec.remdesk.push.PushStatus

data class SettingsUi(
    val server: String = "",
    val clientId: String = "",
    val push: PushStatus = PushStatus(),
    /** Null until first read from the system. */
    val notifications: NotificationState? = null,
    val backgroundCheck: Boolean = true,
    val signingOut: Boolean = false,
)
