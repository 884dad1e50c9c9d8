/*
 * Copies a report as a labeled plain-text clip, then confirms it by reading the primary clip back
 * and comparing length and SHA-256 digest. Thrown RuntimeExceptions and missing or different
 * read-backs all become CopyOutcome.Failed. The fixed label lets clearIfOurs recognize the clip
 * later.
 */
package com.belvatec.remdesk.share

import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.os.Build
import android.os.PersistableBundle
import java.security.MessageDigest

/**
 * Places the full report body on the clipboard and verifies it by read-back.
 */
class ReportClipboard(
    private val context: Context,
    private val access: ClipboardAccess =
        SystemClipboardAccess(context),
) {
    /**
     * Writes [text] verbatim as plain text and verifies by read-back.
     * On API 33+ the clip is marked as sensitive.
     */
    fun copy(text: String): CopyOutcome {
        val clip = ClipData.newPlainText(LABEL, text)
        // The sensitive flag is set only on API 33+, where EXTRA_IS_SENSITIVE exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            clip.description.extras = PersistableBundle().apply {
                putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
            }
        }
        try {
            access.set(clip)
        } catch (_: RuntimeException) {
            return CopyOutcome.Failed
        }
        val readBack = readBack() ?: return CopyOutcome.Failed
        // The length check rejects cheaply, and equal digests then confirm the content.
        return if (readBack.length == text.length &&
            readBack.sha256() == text.sha256()
        ) {
            CopyOutcome.Copied(text.length)
        } else {
            CopyOutcome.Failed
        }
    }

    /**
     * Clears the clipboard only if the primary clip still carries our label.
     */
    fun clearIfOurs() {
        val label = access.primaryLabel()
        // A null label from an empty clipboard never matches, so nothing is cleared.
        if (label?.toString() == LABEL) {
            try { access.clear() } catch (_: RuntimeException) {}
        }
    }

    private fun readBack(): String? = try {
        val clip = access.primaryClip()
        if (clip != null && clip.itemCount >= 1) {
            // Only the first item is read, and coerceToText also yields text for non-text items,
            // which then fails the comparison.
            clip.getItemAt(0).coerceToText(context).toString()
        } else {
            null
        }
    } catch (_: RuntimeException) {
        null
    }

    companion object {
        /** Clip label used to recognize our own clip in clearIfOurs. */
        const val LABEL = "Acme Desk report"
    }
}

/**
 * Lowercase hex of the SHA-256 over the UTF-8 bytes, always 64 characters.
 */
private fun String.sha256(): String =
    MessageDigest.getInstance("SHA-256")
        .digest(toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
