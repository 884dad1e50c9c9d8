/*
 * Fixed colour constants for the RemDesk theme; RemDeskExtras takes its four chrome roles, such as
 * SurfaceAlt and Divider, from here as defaults.
 */
package com.belvatec.remdesk.ui.theme

import androidx.compose.ui.graphics.Color

/** The named RemDesk palette. */
object RemDeskPalette {
  val Background = Color(0xFF0F0B09)

  val Surface = Color(0xFF1C1713)

  /** Alternating list rows. */
  val SurfaceAlt = Color(0xFF2A211B)

  val Outline = Color(0xFF3A2E24)

  /** Hairline list dividers (a touch quieter than [Outline]). */
  val Divider = Color(0xFF2A231D)

  /** The brand-gold accent. */
  val Gold = Color(0xFFD8A762)

  /** Foreground on a [Gold] fill. */
  val OnGold = Color(0xFF1A120A)

  /** Gold accent drawn as text on dark surfaces. */
  val GoldText = Color(0xFFE2B467)

  val TextPrimary = Color(0xFFF3ECE4)

  /**
   * Used as the default for RemDeskExtras.textSecondary, so changing it also changes secondary
   * text wherever the extras defaults apply.
   */
  val TextSecondary = Color(0xFFB9AFA5)
}
