package com.belvatec.remdesk.data

import com.belvatec.remdesk.api.InboxItem

/** Everything the Result screen renders. */
data class ResultData(
    val item: InboxItem,
    val report: String,
    val reportUrl: String,
)
