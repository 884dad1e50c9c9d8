/*
 * Sealed set of inline pieces. Text's style flags default to false, so plain text needs only its
 * string.
 */
package com.belvatec.remdesk.ui.markdown

sealed interface MdInline {
    data class Text(
        val text: String,
        val bold: Boolean = false,
        val italic: Boolean = false,
        val code: Boolean = false,
    ) : MdInline

    data class Link(
        val label: String,
        val url: String,
    ) : MdInline
}
