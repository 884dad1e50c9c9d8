/*
 * Three mutually exclusive states, declared in the order Ready, NeedsRestart, Failed.
 */
package com.belvatec.remdesk.push

/** Whether Firebase can be used by this process. */
internal enum class FirebaseReadiness {
    Ready,

    NeedsRestart,

    Failed,
}
