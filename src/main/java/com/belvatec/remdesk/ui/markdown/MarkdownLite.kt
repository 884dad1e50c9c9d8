/*
 * Splits the source into lines and classifies each one by a fixed-order when chain: fence, blank,
 * heading, rule, quote, list item, table row, list continuation, then paragraph text. Quote,
 * paragraph and table lines collect in buffers. A line of another kind flushes those buffers into
 * blocks. The inline side is a recursive scanner that emits styled runs and links, and merge then
 * joins neighbouring runs of the same style.
 */
package com.belvatec.remdesk.ui.markdown

// Line-oriented parser for a small Markdown subset, plus its inline renderer. Any line
// it can't classify is paragraph text.
object MarkdownLite {
    // Fenced code, paragraph and table runs longer than this many lines split into
    // several consecutive blocks.
    private const val MAX_LINES_PER_BLOCK = 120

    fun parse(source: String): List<MdBlock> {
        // Splitting on newline and dropping a trailing carriage return accepts both LF and CRLF
        // input.
        val lines = source.split('\n').map { it.removeSuffix("\r") }
        val blocks = mutableListOf<MdBlock>()
        val paragraph = mutableListOf<String>()
        val quote = mutableListOf<String>()
        val mono = mutableListOf<String>()
        // True only while the previous line produced or extended a list item; it gates the
        // continuation case below.
        var lastWasList = false

        fun flushParagraph() {
            // Chunking an empty buffer yields no chunks, so flushing adds nothing; 250 lines
            // become blocks of 120, 120 and 10.
            for (chunk in paragraph.chunked(MAX_LINES_PER_BLOCK)) {
                blocks += MdBlock.Paragraph(chunk.joinToString("\n"))
            }
            paragraph.clear()
        }

        fun flushQuote() {
            if (quote.isNotEmpty()) blocks += MdBlock.Quote(quote.joinToString("\n"))
            quote.clear()
        }

        fun flushMono() {
            for (chunk in mono.chunked(MAX_LINES_PER_BLOCK)) {
                blocks += MdBlock.Mono(chunk.joinToString("\n"))
            }
            mono.clear()
        }

        fun flushAll() {
            flushParagraph()
            flushQuote()
            flushMono()
        }

        var index = 0
        while (index < lines.size) {
            val line = lines[index]
            // Fences are tested first so lines inside a code block are never classified as
            // headings, lists or anything else.
            val fence = FENCE.find(line)
            when {
                fence != null -> {
                    flushAll()
                    lastWasList = false
                    // The marker is the opening run of backticks or tildes; group 2 is the info
                    // word after it.
                    val marker = fence.groupValues[1]
                    val body = mutableListOf<String>()
                    index++
                    // run to the matching close fence; an unclosed fence runs to
                    // the end of the source.
                    while (index < lines.size && !isFenceEnd(lines[index], marker)) {
                        body += lines[index]
                        index++
                    }
                    if (body.isEmpty()) {
                        blocks += MdBlock.Code(fence.groupValues[2], "")
                    } else {
                        for (chunk in body.chunked(MAX_LINES_PER_BLOCK)) {
                            blocks += MdBlock.Code(fence.groupValues[2], chunk.joinToString("\n"))
                        }
                    }
                }
                line.isBlank() -> {
                    flushAll()
                    lastWasList = false
                }
                HEADING.matches(line) -> {
                    flushAll()
                    lastWasList = false
                    // matches already succeeded, so find returns a match; for '## Title  ' the
                    // level is 2 and the text is 'Title'.
                    val match = HEADING.find(line)!!
                    blocks += MdBlock.Heading(match.groupValues[1].length, match.groupValues[2])
                }
                // Three or more of the same -, * or _ with optional spaces, such as '- - -' or
                // '***'; because this runs before LIST, '- - -' is a rule, not a list item.
                RULE.matches(line) -> {
                    flushAll()
                    lastWasList = false
                    blocks += MdBlock.Rule
                }
                QUOTE.matches(line) -> {
                    // The quote buffer itself is not flushed, so consecutive > lines join into one
                    // Quote; group 1 drops the marker and one optional space.
                    flushParagraph()
                    flushMono()
                    lastWasList = false
                    quote += QUOTE.find(line)!!.groupValues[1]
                }
                LIST.matches(line) -> {
                    flushAll()
                    val match = LIST.find(line)!!
                    val marker = match.groupValues[2]
                    // Ordered markers such as 12. or 3) are kept as written; -, * and + all become
                    // a bullet.
                    val ordered = marker.first().isDigit()
                    blocks +=
                        MdBlock.ListItem(
                            ordered = ordered,
                            marker = if (ordered) marker else "•",
                            indent = (match.groupValues[1].length / 2).coerceAtMost(4),
                            text = match.groupValues[3],
                        )
                    lastWasList = true
                }
                // a line starting with `|` is a table row — kept as-is in a
                // monospace block.
                line.trimStart().startsWith("|") -> {
                    flushParagraph()
                    flushQuote()
                    lastWasList = false
                    mono += line
                }
                // a line indented two or more spaces right after a list item is a
                // continuation of that item; elsewhere it stays paragraph text.
                lastWasList && line.startsWith("  ") &&
                    blocks.lastOrNull() is MdBlock.ListItem -> {
                    val previous = blocks.removeAt(blocks.lastIndex) as MdBlock.ListItem
                    blocks +=
                        previous.copy(
                            text = previous.text + "\n" + line.trim(),
                        )
                }
                else -> {
                    // The paragraph buffer stays open, so consecutive text lines join into one
                    // Paragraph.
                    flushQuote()
                    flushMono()
                    lastWasList = false
                    paragraph += line
                }
            }
            // After a fence this steps past the closing fence line; for an unclosed fence index is
            // already lines.size and the loop ends.
            index++
        }
        flushAll()
        return blocks
    }

    private fun isFenceEnd(
        line: String,
        marker: String,
    ): Boolean {
        val trimmed = line.trim()
        // A close fence is a line of only the opening character, at least as long as the opening
        // run: after a four-backtick fence a three-backtick line stays in the body, and tildes
        // never close a backtick fence.
        return trimmed.length >= marker.length && trimmed.all { it == marker[0] }
    }

    /**
     * Group 2 takes the first word after the fence, stopping at whitespace or a backtick.
     */
    private val FENCE = Regex("^\\s{0,3}(```+|~~~+)\\s*([^`\\s]*)")
    private val HEADING = Regex("^\\s{0,3}(#{1,6})\\s+(.*?)\\s*$")
    private val RULE = Regex("^\\s{0,3}([-*_])(\\s*\\1){2,}\\s*$")
    private val QUOTE = Regex("^\\s{0,3}>\\s?(.*)$")
    /**
     * The marker needs whitespace after it, so '-x' or '1.x' is paragraph text; ordered markers
     * are one to nine digits ending in . or ).
     */
    private val LIST = Regex("^(\\s*)([-*+]|\\d{1,9}[.)])\\s+(.*)$")

    // Inline pass: code spans, `[label](url)` links, and `**bold**` / `*italic*` / `_italic_`
    // emphasis. Only http(s) targets become live links; anything else stays text.
    fun render(text: String): List<MdInline> {
        val out = mutableListOf<MdInline>()
        renderInto(text, bold = false, italic = false, out)
        // A non-web link emits its own Text between flushed plain runs, so 'see [x](ftp:y) now'
        // yields three unstyled runs that merge joins into one.
        return merge(out)
    }

    // Concatenated display text; a link contributes its label.
    fun plainText(inlines: List<MdInline>): String = inlines.joinToString("") { inline ->
        when (inline) {
            is MdInline.Text -> inline.text
            is MdInline.Link -> inline.label
        }
    }

    // Left-to-right scanner. [bold]/[italic] are the styles surrounding [text] and apply to
    // every text run emitted here; emphasis recurses into its inner text with the added style.
    private fun renderInto(
        text: String,
        bold: Boolean,
        italic: Boolean,
        out: MutableList<MdInline>,
    ) {
        val plain = StringBuilder()

        fun flushPlain() {
            if (plain.isNotEmpty()) {
                out += MdInline.Text(plain.toString(), bold, italic)
                plain.setLength(0)
            }
        }
        var i = 0
        while (i < text.length) {
            // Each branch returns the index just past what it consumed, or -1 to append text[i] as
            // a literal character.
            val consumed =
                when {
                    text[i] == '`' -> {
                        val end = text.indexOf('`', i + 1)
                        // end > i + 1 rejects an empty span, so two backticks in a row stay
                        // literal; the span must stay on one line and keeps the surrounding bold
                        // and italic.
                        if (end > i + 1 && end != -1 && !text.substring(i + 1, end).contains('\n')) {
                            flushPlain()
                            val code = text.substring(i + 1, end)
                            out += MdInline.Text(code, bold, italic, code = true)
                            end + 1
                        } else {
                            -1
                        }
                    }
                    text[i] == '[' -> {
                        val link = parseLink(text, i)
                        if (link != null) {
                            flushPlain()
                            val url = link.url
                            if (WEB_URL.matches(url)) {
                                // An empty label draws the URL itself.
                                out += MdInline.Link(link.label.ifEmpty { url }, url)
                            } else {
                                // Not an http(s) url: keep the text readable
                                // and leave it inert.
                                out += MdInline.Text(link.label + " (" + url + ")", bold, italic)
                            }
                            link.next
                        } else {
                            -1
                        }
                    }
                    text.startsWith("**", i) -> {
                        val end = closer(text, "**", i + 2)
                        // end is checked first, so text[i + 2] is read only when a closer exists
                        // beyond it; the inner text is rendered again with bold added and italic
                        // kept.
                        if (end != -1 && !text[i + 2].isWhitespace()) {
                            flushPlain()
                            renderInto(text.substring(i + 2, end), true, italic, out)
                            end + 2
                        } else {
                            -1
                        }
                    }
                    // '_' opens only at the start or after a character that is not a letter or
                    // digit, so snake_case names stay literal; '*' is always tried.
                    text[i] == '*' || (
                        text[i] == '_' &&
                            (i == 0 || !text[i - 1].isLetterOrDigit())
                    ) -> {
                        val marker = text[i].toString()
                        val end = closer(text, marker, i + 1)
                        // Rejecting a doubled marker keeps an unmatched ** from being read as an
                        // empty italic.
                        val opensCleanly =
                            i + 1 < text.length &&
                                !text[i + 1].isWhitespace() &&
                                text[i + 1] != text[i]
                        // Only '_' also needs a non-alphanumeric after its closer, so in '_a_b'
                        // the underscores stay literal.
                        val closesCleanly =
                            end != -1 &&
                                (
                                    text[i] == '*' ||
                                        end + 1 >= text.length ||
                                        !text[end + 1].isLetterOrDigit()
                                )
                        if (end != -1 && opensCleanly && closesCleanly) {
                            flushPlain()
                            renderInto(text.substring(i + 1, end), bold, true, out)
                            end + 1
                        } else {
                            -1
                        }
                    }
                    else -> -1
                }
            if (consumed != -1) {
                i = consumed
            } else {
                plain.append(text[i])
                i++
            }
        }
        flushPlain()
    }

    // Index of the first [marker] after [from] that follows a non-whitespace char, or -1.
    private fun closer(
        text: String,
        marker: String,
        from: Int,
    ): Int {
        // Matches right at from or after whitespace are skipped: in '*a *b*' the search from 1
        // passes the * at 3, which follows a space, and returns 5.
        var search = from
        while (true) {
            val at = text.indexOf(marker, search)
            if (at == -1) return -1
            if (at > from && !text[at - 1].isWhitespace()) return at
            search = at + marker.length
        }
    }

    // Parse `[label](target)` starting at the `[`. The target is trimmed and must be non-empty;
    // neither part may span lines, so malformed text stays ordinary text.
    private fun parseLink(
        text: String,
        open: Int,
    ): LinkParse? {
        // The label ends at the first ], which must be followed directly by (; the target ends at
        // the first ) after that.
        val mid = text.indexOf(']', open + 1)
        if (mid == -1 || mid + 1 >= text.length || text[mid + 1] != '(') return null
        val close = text.indexOf(')', mid + 2)
        if (close == -1) return null
        val label = text.substring(open + 1, mid)
        val url = text.substring(mid + 2, close).trim()
        if (label.contains('\n') || url.contains('\n') || url.isEmpty()) return null
        // Scanning resumes just past the closing `)`.
        return LinkParse(label, url, close + 1)
    }

    private data class LinkParse(val label: String, val url: String, val next: Int)

    // Adjacent text runs with identical styling merge into one.
    private fun merge(parts: List<MdInline>): List<MdInline> {
        val merged = mutableListOf<MdInline>()
        for (p in parts) {
            val last = merged.lastOrNull()
            // Only Text runs merge; a Link always stays separate, even next to text of the same
            // style.
            if (
                p is MdInline.Text &&
                last is MdInline.Text &&
                p.bold == last.bold &&
                p.italic == last.italic &&
                p.code == last.code
            ) {
                merged[merged.lastIndex] = last.copy(text = last.text + p.text)
            } else {
                merged += p
            }
        }
        return merged
    }

    // An http(s) URL without whitespace; only such targets become live links.
    private val WEB_URL = Regex("""^https?://\S+$""", RegexOption.IGNORE_CASE)
}
