package com.belvatec.remdesk.push

/** Current authorization state of the POST_NOTIFICATIONS permission. */
enum class PermissionState {
    /** Permission granted (Android 13+). */
    Granted,

    /** Permission not granted (Android 13+). */
    Denied,

    /** Pre-Android-13 devices do not gate notifications on this permission. */
    NotNeeded,
}
