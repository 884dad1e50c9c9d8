package com.belvatec.remdesk.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * RemDesk-specific semantic roles the Material 3 colour scheme has no slot for: the status pill palette and four
 * chrome roles (alternating-row fill, divider, gold text, secondary text). Reach them via [RemDesk.extras].
 */
data class RemDeskExtras(
  val success: PillStyle = PillStyle(container = Color(0xFF1E4332), content = Color(0xFF51CFBC)),
  val error: PillStyle = PillStyle(container = Color(0xFF4A1F1C), content = Color(0xFFF2A49C)),
  val warning: PillStyle = PillStyle(container = Color(0xFF4A3A16), content = Color(0xFFF0C96B)),
  val neutral: PillStyle = PillStyle(container = Color(0xFF2E2522), content = Color(0xFFCFC4B8)),
  val surfaceAlt: Color = RemDeskPalette.SurfaceAlt,
  val divider: Color = RemDeskPalette.Divider,
  val goldText: Color = RemDeskPalette.GoldText,
  val textSecondary: Color = RemDeskPalette.TextSecondary,
)
