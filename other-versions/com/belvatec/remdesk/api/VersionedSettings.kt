/*
 * Pairs a settings value with the etag string it was read under.
 */
package com.belvatec.remdesk.api

data class VersionedSettings(
    val value: CentavraSettings,
    val etag: String,
)
