/*
 * Called on entry and on each resume; the ViewModel does the read off the main thread and
 * publishes the result into ui.
 */
package com.belvatec.remdesk.ui.settings

import android.content.Context

// Reads the notification state from the system when the Settings screen enters composition.
internal fun readNotificationStateOnEnter(
    viewModel: SettingsViewModel,
    context: Context,
) {
    viewModel.readNotificationState(context)
}
