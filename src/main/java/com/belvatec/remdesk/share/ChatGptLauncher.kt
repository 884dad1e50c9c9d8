/*
 * Opens an external chat assistant. It uses the installed app's launch intent when the package
 * manager has one, and otherwise loads the web page in a Custom Tab; a missing handler returns
 * false instead of crashing.
 */
package com.belvatec.remdesk.share

import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

/**
 * Best-effort handoff to ChatGPT: open the app when installed, otherwise open
 * the web page in a custom tab.
 */
object ChatGptLauncher {

    private const val PACKAGE = "com.openai.chatgpt"
    private const val WEB_URL = "https://chatgpt.com/"

    /** @return true if something opened the ChatGPT app or web page. */
    fun launch(context: Context): Boolean {
        val appIntent = context.packageManager.getLaunchIntentForPackage(PACKAGE)
        return try {
            // getLaunchIntentForPackage returns null when the package is absent or has no launcher
            // activity, which selects the browser path.
            if (appIntent != null) {
                context.startActivity(appIntent)
            } else {
                CustomTabsIntent.Builder().build()
                    .launchUrl(context, Uri.parse(WEB_URL))
            }
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }
}
