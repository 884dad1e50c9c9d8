package com.belvatec.remdesk.ui.format

/**
 * A piece of UI text as a string resource plus its arguments.
 */
data class UiText(
    val res: Int,
    val args: List<String> = emptyList(),
)
