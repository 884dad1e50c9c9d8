/*
 * Holds a catalog together with its ETag; this class is not itself @Serializable.
 */
package com.belvatec.remdesk.api

data class VersionedCatalog(
    val value: CentavraCatalog,
    /** ETag token of the catalog, or null when absent. */
    val etag: String?,
)
