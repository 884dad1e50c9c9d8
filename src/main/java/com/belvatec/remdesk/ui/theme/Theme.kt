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
    primary = RemDeskPalette.Gold,
    onPrimary = RemDeskPalette.OnGold,
    primaryContainer = RemDeskPalette.SurfaceAlt,
    onPrimaryContainer = RemDeskPalette.TextPrimary,
    secondary = RemDeskPalette.GoldText,
    onSecondary = RemDeskPalette.OnGold,
    background = RemDeskPalette.Background,
    onBackground = RemDeskPalette.TextPrimary,
    surface = RemDeskPalette.Surface,
    onSurface = RemDeskPalette.TextPrimary,
    surfaceVariant = RemDeskPalette.SurfaceAlt,
    onSurfaceVariant = RemDeskPalette.TextSecondary,
    error = Color(0xFFF2A49C),
    onError = Color(0xFF4A1F1C),
    outline = RemDeskPalette.Outline,
    outlineVariant = RemDeskPalette.Divider,
    surfaceContainer = RemDeskPalette.Surface,
    surfaceContainerHigh = RemDeskPalette.SurfaceAlt,
    surfaceContainerHighest = RemDeskPalette.SurfaceAlt,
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
