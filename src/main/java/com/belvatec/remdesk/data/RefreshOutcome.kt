/*
 * Closed set of refresh results; because the interface is sealed, a when over Refreshed,
 * NotSignedIn and Failed must handle every case.
 */
package com.belvatec.remdesk.data

import com.belvatec.remdesk.api.ApiError
import com.belvatec.remdesk.api.InboxItem

/** Shape returned from an inbox refresh. */
sealed interface RefreshOutcome {
    /** Fresh inbox, with the items that were not seen before. */
    data class Refreshed(val items: List<InboxItem>, val newlyArrived: List<InboxItem>) : RefreshOutcome

    /** No signed-in user. */
    object NotSignedIn : RefreshOutcome

    data class Failed(val error: ApiError) : RefreshOutcome
}
