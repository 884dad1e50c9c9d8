package com.belvatec.remdesk.ui.result

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/** One row of the result summary. */
data class SummaryRow(
    @param:DrawableRes val iconRes: Int,
    @param:StringRes val labelRes: Int,
    val value: String,
    val onClick: (() -> Unit)? = null,
)
