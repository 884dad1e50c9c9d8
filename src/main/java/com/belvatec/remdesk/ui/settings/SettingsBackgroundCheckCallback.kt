package com.belvatec.remdesk.ui.settings

// The background-check toggle hands its new state straight to the ViewModel method reference.
internal fun settingsBackgroundCheckCallback(viewModel: SettingsViewModel): (Boolean) -> Unit =
    viewModel::setBackgroundCheck
