/*
 * Wraps composable content in Material 3 with one fixed dark color scheme drawn from
 * RemDeskPalette, and hands descendants a RemDeskExtras instance through LocalExtras.
 */
package com.belvatec.remdesk.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Readers outside RemDeskTheme get this default instance; being static, a provided change
 * recomposes the whole subtree instead of tracking individual readers.
 */
internal val LocalExtras = staticCompositionLocalOf { RemDeskExtras() }

/**
 * The three container levels collapse onto two palette colors, so surfaceContainerHigh and
 * surfaceContainerHighest render identically.
 */
private val Scheme = darkColorScheme(
    primary = RemDeskPalette.gold,
    onPrimary = RemDeskPalette.onGold,
    primaryContainer = RemDeskPalette.surfaceAlt,
    onPrimaryContainer = RemDeskPalette.textPrimary,
    secondary = RemDeskPalette.goldText,
    onSecondary = RemDeskPalette.onGold,
    background = RemDeskPalette.background,
    onBackground = RemDeskPalette.textPrimary,
    surface = RemDeskPalette.surface,
    onSurface = RemDeskPalette.textPrimary,
    surfaceVariant = RemDeskPalette.surfaceAlt,
    onSurfaceVariant = RemDeskPalette.textSecondary,
    error = Color(0xFFF2A49C),
    onError = Color(0xFF4A1F1C),
    outline = RemDeskPalette.outline,
    outlineVariant = RemDeskPalette.divider,
    surfaceContainer = RemDeskPalette.surface,
    surfaceContainerHigh = RemDeskPalette.surfaceAlt,
    surfaceContainerHighest = RemDeskPalette.surfaceAlt,
)

@Composable
fun RemDeskTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = Scheme,
    ) {
        // Nested inside MaterialTheme so content sees both the color scheme and the extras.
        CompositionLocalProvider(LocalExtras provides RemDeskExtras(), content = content)
    }
}
