/*
 * Builds the share chooser for a report, using ShareMode to pick inline text or a cached Markdown
 * file. The file path serves a FileProvider content URI with a temporary read grant, and prepare
 * returns the chooser wrapping the send intent.
 */
package com.belvatec.remdesk.share

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.belvatec.remdesk.R
import com.belvatec.remdesk.api.InboxItem

/**
 * Prepares the share sheet for a report. Text inline up to
 * [ShareMode.MAX_INLINE_BYTES]; beyond that, or when forced, the body
 * travels as a cached file. The file's `ClipData` and read grant are set on
 * both the send intent and the chooser.
 */
class ReportSharer(
    private val context: Context,
    private val cache: ShareCache,
) {
    fun prepare(item: InboxItem, text: String, forceFile: Boolean = false): Intent {
        // Output deliveries get their own subject.
        val subject = if (item.report.isOutput) OUTPUT_SUBJECT else SUBJECT
        val send = Intent(Intent.ACTION_SEND)
            .putExtra(Intent.EXTRA_SUBJECT, subject)
        val chooserTitle = context.getString(R.string.share_chooser_title)
        // The when covers both enum values, so a new ShareMode constant needs a branch here.
        return when (ShareMode.of(text, forceFile)) {
            ShareMode.Text -> {
                send.type = "text/plain"
                send.putExtra(Intent.EXTRA_TEXT, text)
                Intent.createChooser(send, chooserTitle)
            }
            ShareMode.File -> {
                // Ids sharing their first 12 characters map to one file, and each prepare
                // overwrites it.
                val file = cache.write(item.id, text)
                // The authority must match a FileProvider declared as the package name plus
                // ".fileprovider", or getUriForFile throws IllegalArgumentException.
                val uri: Uri = FileProvider.getUriForFile(
                    context,
                    context.packageName + ".fileprovider",
                    file,
                )
                send.type = "text/markdown"
                send.putExtra(Intent.EXTRA_STREAM, uri)
                // The URI goes into clipData as well as EXTRA_STREAM so that
                // FLAG_GRANT_READ_URI_PERMISSION covers it.
                send.clipData = ClipData.newRawUri("Acme Desk report", uri)
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The chooser carries the same clip and grant, so the read access reaches
                // whichever target it launches.
                Intent.createChooser(send, chooserTitle).apply {
                    clipData = ClipData.newRawUri("Acme Desk report", uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
            }
        }
    }

    private companion object {
        const val SUBJECT = "Acme Desk report"
        const val OUTPUT_SUBJECT = "Acme Desk — process output"
    }
}
