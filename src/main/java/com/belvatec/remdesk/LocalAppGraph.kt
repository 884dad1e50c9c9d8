/*
 * Hands the app's AppGraph to composables; MainActivity provides it around RemDeskRoot.
 */
package com.belvatec.remdesk

import androidx.compose.runtime.staticCompositionLocalOf

/** The [AppGraph] of the running app, provided by [MainActivity]. */
val LocalAppGraph = staticCompositionLocalOf<AppGraph> { error("No AppGraph provided") }
