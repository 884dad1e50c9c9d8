/*
 * Serializable evidence record whose fields default to empty strings, so missing JSON keys still
 * decode. isOk compares status with STATUS_OK.
 */
package com.belvatec.remdesk.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EvidenceDto(
    val source: String = "",
    val log: String = "",
    @SerialName("log_sha256") val logSha256: String = "",
    @SerialName("verified_sha") val verifiedSha: String = "",
    val status: String = "",
) {
    val isOk: Boolean get() = status == STATUS_OK

    companion object {
        const val STATUS_OK = "ok"
    }
}
