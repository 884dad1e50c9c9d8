package com.belvatec.remdesk.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * A status chip's two tones: a fill [container] and the [content] colour for text / dot drawn on it.
 */
data class PillStyle(
  val container: Color,
  val content: Color,
)
