/*
 * Route patterns whose placeholders match TASK_ARG and RESULT_ARG; task() passes its root through
 * Uri.encode so characters such as '/' stay inside one path segment.
 */
package com.belvatec.remdesk.nav

import android.net.Uri

/**
 * String keys for the navigation destinations, plus builders for the
 * arg-bearing child routes [task] and [result].
 */
object Routes {
    const val LOGIN = "login"
    const val INBOX = "inbox"
    const val SETTINGS = "settings"

    const val TASK_ARG = "root"
    const val TASK = "task/{$TASK_ARG}"
    fun task(root: String) = "task/${Uri.encode(root)}"

    const val RESULT_ARG = "id"
    const val RESULT = "result/{$RESULT_ARG}"
    fun result(id: String) = "result/$id"
}
