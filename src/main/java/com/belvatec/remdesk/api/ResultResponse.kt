/*
 * Serializable result payload pairing an inbox item with report text and its URL, read from JSON
 * key report_url; absent keys take defaults.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ResultResponse(
    val item: InboxItem = InboxItem(),
    val report: String = "",
    @SerialName("report_url") val reportUrl: String = "",
)
