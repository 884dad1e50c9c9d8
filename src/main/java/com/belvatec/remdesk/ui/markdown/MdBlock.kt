/*
 * Sealed set of block-level element kinds, so a when over MdBlock can cover every case without an
 * else branch.
 */
package com.belvatec.remdesk.ui.markdown

sealed interface MdBlock {
    data class Heading(
        val level: Int,
        val text: String,
    ) : MdBlock

    data class Paragraph(
        val text: String,
    ) : MdBlock

    data class Mono(
        val text: String,
    ) : MdBlock

    /**
     * A single object rather than a data class, since a rule carries no content.
     */
    object Rule : MdBlock

    data class Code(
        val language: String,
        val text: String,
    ) : MdBlock

    data class Quote(
        val text: String,
    ) : MdBlock

    data class ListItem(
        val ordered: Boolean,
        val marker: String,
        val indent: Int,
        val text: String,
    ) : MdBlock
}
