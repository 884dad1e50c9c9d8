/*
 * The report renderer's rules: MarkdownLite.parse (block kinds, fences, lists and their
 * continuation, tables, CRLF, long runs split), MarkdownLite.render (emphasis, code spans, links
 * with only http(s) live), and Formatters' number rules (kB rounding, grouping, clamping).
 */
package com.belvatec.remdesk.ui

import com.belvatec.remdesk.ui.format.Formatters
import com.belvatec.remdesk.ui.markdown.MarkdownLite
import com.belvatec.remdesk.ui.markdown.MdBlock
import com.belvatec.remdesk.ui.markdown.MdInline
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

class MarkdownAndFormattersTest {
    @Test
    fun blocksAreClassifiedLineByLine() {
        // The trailing spaces after the heading are trimmed. ">quote b" still counts as a quote
        // without its space. The indented "continued" joins the item above it. "-x" without a
        // space and "- - -" are not list items. The "~~~~" fence is closed neither by "```" nor by
        // the shorter "~~~", and "unclosed" runs to the end of the text.
        val lines = listOf(
            "## Title  ", "Para one", "para two", "> quote a", ">quote b",
            "- item", "  continued", "  - nested", "            + deep", "3) third", "-x",
            "- - -", "| a | b |", "|---|---|", "",
            "```kotlin", "# not a heading", "```",
            "~~~~", "```", "~~~", "~~~~~",
            "```", "unclosed",
        )
        val expected = listOf(
            MdBlock.Heading(2, "Title"),
            MdBlock.Paragraph("Para one\npara two"),
            MdBlock.Quote("quote a\nquote b"),
            MdBlock.ListItem(ordered = false, marker = "•", indent = 0, text = "item\ncontinued"),
            MdBlock.ListItem(ordered = false, marker = "•", indent = 1, text = "nested"),
            MdBlock.ListItem(ordered = false, marker = "•", indent = 4, text = "deep"),
            MdBlock.ListItem(ordered = true, marker = "3)", indent = 0, text = "third"),
            MdBlock.Paragraph("-x"),
            MdBlock.Rule,
            MdBlock.Mono("| a | b |\n|---|---|"),
            MdBlock.Code("kotlin", "# not a heading"),
            MdBlock.Code("", "```\n~~~"),
            MdBlock.Code("", "unclosed"),
        )
        assertEquals(expected, MarkdownLite.parse(lines.joinToString("\n")))
        // CRLF line endings must give exactly the same blocks.
        assertEquals(expected, MarkdownLite.parse(lines.joinToString("\r\n")))
    }

    @Test
    fun longRunsSplitIntoBlocksOf120Lines() {
        // 250 lines make one paragraph, which is split as 120 + 120 + 10.
        val text = (1..250).joinToString("\n") { "line $it" }
        assertEquals(
            listOf(120, 120, 10),
            MarkdownLite.parse(text).map { (it as MdBlock.Paragraph).text.lines().size },
        )
        // An unclosed fence followed by 121 lines gives code blocks of 120 and 1 lines.
        assertEquals(
            listOf(120, 1),
            MarkdownLite.parse("```\n$text".lines().take(122).joinToString("\n")).map { (it as MdBlock.Code).text.lines().size },
        )
    }

    @Test
    fun inlineRunsKeepTheirStylesAndOnlyWebLinksAreLive() {
        val t = { s: String -> MdInline.Text(s) }
        // The "_c_" inside the bold run keeps bold and adds italic.
        assertEquals(
            listOf(t("a "), MdInline.Text("b ", bold = true), MdInline.Text("c", bold = true, italic = true), t(" d")),
            MarkdownLite.render("a **b _c_** d"),
        )
        // Text inside a code span stays literal, and an unpaired "``" remains plain text.
        assertEquals(
            listOf(t("x "), MdInline.Text("a*b*", code = true), t(" y a``b")),
            MarkdownLite.render("x `a*b*` y a``b"),
        )
        // Trace: an empty link label falls back to its URL. The uppercase "HTTP" scheme is
        // accepted. The ftp target is not live and becomes the plain text "x (ftp:y)" with its
        // spaces trimmed.
        val links = MarkdownLite.render("[site](https://e.com) [](HTTP://e.com/a) see [x]( ftp:y ) now")
        assertEquals(
            listOf(
                MdInline.Link("site", "https://e.com"), t(" "),
                MdInline.Link("HTTP://e.com/a", "HTTP://e.com/a"), t(" see x (ftp:y) now"),
            ),
            links,
        )
        assertEquals("site HTTP://e.com/a see x (ftp:y) now", MarkdownLite.plainText(links))
        // Underscores inside a word, asterisks with spaces around them, and an unclosed link all
        // stay literal.
        assertEquals(
            listOf(t("snake_case and "), MdInline.Text("it", italic = true), t(" but _a_b, 2*3, * x * and [x](y")),
            MarkdownLite.render("snake_case and _it_ but _a_b, 2*3, * x * and [x](y"),
        )
    }

    @Test
    fun numbersRoundGroupAndClamp() {
        // Digit grouping depends on the default locale, so the test pins it to US and restores it
        // in finally for the other tests.
        val saved = Locale.getDefault()
        Locale.setDefault(Locale.US)
        try {
            // 0 and 100 bytes both show as "1". 1535 bytes (about 1.499 kB) rounds down to 1, and
            // 1536 (exactly 1.5 kB) rounds up to 2. 12,582,912 is 12,288 × 1024.
            assertEquals(listOf("1", "1", "1", "2", "12,288"), listOf(0L, 100L, 1535L, 1536L, 12_582_912L).map(Formatters::kilobytes))
            assertEquals("12,450", Formatters.integer(12_450))
            // Negative values clamp to 0 and Long.MAX_VALUE clamps to Int.MAX_VALUE.
            assertEquals(listOf(0, 7, Int.MAX_VALUE), listOf(-5L, 7L, Long.MAX_VALUE).map(Formatters::quantity))
        } finally {
            Locale.setDefault(saved)
        }
    }
}
