/*
 * Holds one immutable snapshot of the Centavra settings screen: progress flags, fetched catalog
 * and settings, an editable draft, pairing data and an error.
 */
package com.belvatec.remdesk.ui.settings

import com.belvatec.remdesk.api.CentavraCatalog
import com.belvatec.remdesk.api.CentavraSettings
import com.belvatec.remdesk.api.PairingStart
import com.belvatec.remdesk.api.RequestedCentavraSettings

/**
 * Every field has a default, so CentavraUi() gives an idle, empty state, and copy changes single
 * fields.
 */
data class CentavraUi(
    val loading: Boolean = false,
    val connected: Boolean = false,
    val catalogAvailable: Boolean = false,
    val catalogOptions: CentavraCatalog? = null,
    val settings: CentavraSettings? = null,
    val etag: String? = null,
    val draft: RequestedCentavraSettings? = null,
    val pairing: PairingStart? = null,
    val error: String? = null,
    val saving: Boolean = false,
)
