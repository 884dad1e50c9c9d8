/*
 * Picks inline text or file sharing by UTF-8 byte size rather than character count.
 */
package com.belvatec.remdesk.share

/**
 * Share decision: up to [MAX_INLINE_BYTES] of UTF-8 travels inline as
 * `EXTRA_TEXT`; beyond that, or when forced, the body travels as a file.
 */
enum class ShareMode {
    Text,
    File;

    companion object {
        /** Largest UTF-8 size, in bytes, shared inline. */
        const val MAX_INLINE_BYTES: Int = 100_000

        fun of(text: String, forceFile: Boolean = false): ShareMode =
            if (!forceFile && utf8Size(text) <= MAX_INLINE_BYTES) Text else File

        fun utf8Size(text: String): Int = text.toByteArray(Charsets.UTF_8).size
    }
}
