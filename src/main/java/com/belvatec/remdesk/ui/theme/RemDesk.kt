/*
 * Reads LocalExtras.current from the composable getter, so callers must be inside a composition
 * and get whatever extras are provided at that point.
 */
package com.belvatec.remdesk.ui.theme

import androidx.compose.runtime.Composable

/**
 * Access point for the RemDesk-specific status roles: `RemDesk.extras` mirrors
 * `MaterialTheme.colorScheme`'s per-token `@Composable` getter.
 */
object RemDesk {
  /** The RemDesk status / chrome roles for the current composition (see [RemDeskExtras]). */
  val extras: RemDeskExtras
    @Composable get() = LocalExtras.current
}
