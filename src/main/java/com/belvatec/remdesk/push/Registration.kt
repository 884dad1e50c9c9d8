package com.belvatec.remdesk.push

/** State of the current FCM token's registration. */
internal enum class Registration { Unknown, Registered, NotRegistered, Failed }
