package com.belvatec.remdesk.push

/** State of the current FCM token's registration. */
enum class Registration { Unknown, Registered, NotRegistered, Failed }
