/*
 * Signals one-shot screen actions: copy results, a ready share intent, a share failure, or a link
 * to open.
 */
package com.belvatec.remdesk.ui.result

import android.content.Intent
import com.belvatec.remdesk.share.CopyOutcome

/** One-shot events for the screen. */
sealed interface ResultEvent {
    /** Outcome of a copy action. */
    data class CopyFinished(val outcome: CopyOutcome, val isOutput: Boolean, val complete: Boolean) :
        ResultEvent

    data class ShareReady(val intent: Intent) : ResultEvent

    /**
     * A singleton object, since it carries no details.
     */
    object ShareFailed : ResultEvent

    data class OpenBrowser(val url: String) : ResultEvent
}
