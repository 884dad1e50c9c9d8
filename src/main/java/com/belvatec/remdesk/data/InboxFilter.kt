package com.belvatec.remdesk.data

/** The filters offered on the merged inbox. */
enum class InboxFilter { All, NeedsYou, Results }
