package com.belvatec.remdesk.ui.result

/** Maximum size of a reply, in bytes. */
const val REPLY_MAX_BYTES = 4000
