/*
 * Hands the fixed proof address to other apps through implicit intents, either for viewing it or
 * for sending it as plain text.
 */
package com.belvatec.remdesk.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.belvatec.remdesk.R

/** Opens or shares the hosted Centavra achievs proof URL. */
object AchievsProof {
    const val URL = "https://app.example/start/centavra/achievs/"

    fun open(context: Context) {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(URL)),
        )
    }

    fun share(context: Context) {
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, URL)
        // Wrapping the send intent in a chooser makes the user pick a target each time, under a
        // title taken from a string resource.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_chooser_title)))
    }
}
