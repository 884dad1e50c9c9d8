/*
 * Renders parsed markdown blocks as Compose UI. MarkdownBlockView picks a layout for each block
 * kind and sends text-bearing blocks through InlineText, which parses inline markup with
 * MarkdownLite and turns the nodes into an AnnotatedString via toAnnotatedString. Code and Mono
 * blocks, and ExactTextBlock, share MonoBlock, whose wrap flag chooses between soft wrapping and a
 * horizontally scrolling layout. Colors from RemDesk.extras feed both the inline code background
 * and the link color.
 */
package com.belvatec.remdesk.ui.markdown

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.belvatec.remdesk.ui.theme.RemDesk
import com.belvatec.remdesk.ui.theme.RemDeskPalette

/** Compose rendering of a single parsed [MdBlock]. */
@Composable
fun MarkdownBlockView(block: MdBlock, modifier: Modifier = Modifier, wrap: Boolean = true) {
    when (block) {
        is MdBlock.Heading -> {
            // Only levels 1 to 3 get their own style; any other level, such as 0 or 6, falls to
            // titleSmall, and every heading is then made bold.
            val style = when (block.level) {
                1 -> MaterialTheme.typography.headlineSmall
                2 -> MaterialTheme.typography.titleLarge
                3 -> MaterialTheme.typography.titleMedium
                else -> MaterialTheme.typography.titleSmall
            }
            InlineText(block.text, modifier.padding(top = 8.dp), style.copy(fontWeight = FontWeight.Bold))
        }
        is MdBlock.Paragraph -> InlineText(block.text, modifier, MaterialTheme.typography.bodyMedium)
        is MdBlock.ListItem -> Row(modifier.padding(start = (block.indent * 16).dp)) {
            // The start padding grows 16dp per indent level, so indent 2 gives 32dp. The fixed
            // 28dp marker column keeps item text aligned whatever the marker's width.
            Text(block.marker, Modifier.width(28.dp), style = MaterialTheme.typography.bodyMedium)
            // weight(1f) gives the text the rest of the row's width, so long items wrap beside the
            // marker instead of under it.
            InlineText(block.text, Modifier.weight(1f), MaterialTheme.typography.bodyMedium)
        }
        is MdBlock.Quote -> Row(modifier.height(IntrinsicSize.Min)) {
            // fillMaxHeight works here only because the Row's height is IntrinsicSize.Min, taken
            // from the quote text, so the gold bar spans exactly the text's height.
            Box(
                Modifier
                    .width(3.dp)
                    .fillMaxHeight()
                    .background(RemDeskPalette.Gold)
            )
            InlineText(block.text, Modifier.padding(start = 12.dp), MaterialTheme.typography.bodyMedium)
        }
        is MdBlock.Code -> MonoBlock(block.text, modifier, filled = true, wrap = wrap)
        is MdBlock.Mono -> MonoBlock(block.text, modifier, filled = false, wrap = wrap)
        // Rule carries no data, so it is matched by equality rather than with an is check.
        MdBlock.Rule -> HorizontalDivider(
            modifier.padding(vertical = 8.dp),
            color = MaterialTheme.colorScheme.outline
        )
    }
}

@Composable
private fun InlineText(text: String, modifier: Modifier, style: TextStyle) {
    val extras = RemDesk.extras
    // Keying remember on the text and both colors means the parse and span build rerun only when
    // the text or the theme colors change.
    val annotated = remember(text, extras.surfaceAlt, extras.goldText) {
        MarkdownLite.render(text).toAnnotatedString(extras.surfaceAlt, extras.goldText)
    }
    Text(annotated, modifier, style = style)
}

@Composable
private fun MonoBlock(text: String, modifier: Modifier, filled: Boolean, wrap: Boolean) {
    // The content is built once as a lambda so the filled and plain containers below wrap
    // identical text.
    val body: @Composable () -> Unit = {
        val style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace)
        if (wrap) {
            Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
                Text(text, style = style, softWrap = true)
            }
        } else {
            // With wrapping off, long lines keep their full width and this Box scrolls sideways.
            // The remembered scroll state keeps the offset across recompositions.
            Box(
                Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            ) {
                Text(text, style = style, softWrap = false)
            }
        }
    }
    // Filled (Code) draws a rounded surfaceAlt background; unfilled (Mono and ExactTextBlock) is
    // only a full-width box.
    if (filled) {
        Surface(
            modifier = modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            color = RemDesk.extras.surfaceAlt
        ) { body() }
    } else {
        Box(modifier.fillMaxWidth()) { body() }
    }
}

/** Exact text in a monospace block, with the same scroll-or-wrap rules as a code block. */
@Composable
fun ExactTextBlock(text: String, modifier: Modifier = Modifier, wrap: Boolean = true) {
    MonoBlock(text, modifier, filled = false, wrap = wrap)
}

/**
 * Each text node becomes one span that sets only its flagged attributes. Null and
 * Color.Unspecified leave the surrounding style alone, so bold plus code combines in a single
 * span. Links append their label under a URL annotation styled as underlined linkColor.
 */
fun List<MdInline>.toAnnotatedString(codeBg: Color, linkColor: Color): AnnotatedString = buildAnnotatedString {
    for (node in this@toAnnotatedString) {
        when (node) {
            is MdInline.Text -> withStyle(
                SpanStyle(
                    fontWeight = if (node.bold) FontWeight.Bold else null,
                    fontStyle = if (node.italic) FontStyle.Italic else null,
                    fontFamily = if (node.code) FontFamily.Monospace else null,
                    background = if (node.code) codeBg else Color.Unspecified,
                )
            ) { append(node.text) }

            is MdInline.Link -> withLink(
                LinkAnnotation.Url(
                    node.url,
                    TextLinkStyles(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline))
                )
            ) { append(node.label) }
        }
    }
}
