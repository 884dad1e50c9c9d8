package com.belvatec.remdesk.share

/** Outcome of [ReportClipboard.copy]. */
sealed interface CopyOutcome {
    /** The exact text landed on the clipboard and read back identical. */
    data class Copied(val characters: Int) : CopyOutcome

    /**
     * The clipboard write was rejected, or the read-back did not match.
     */
    object Failed : CopyOutcome
}
