/*
 * Forwards ClipboardAccess calls to the system ClipboardManager, which is fetched once at
 * construction.
 */
package com.belvatec.remdesk.share

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build

/** Clipboard access backed by the system [ClipboardManager]. */
class SystemClipboardAccess(context: Context) : ClipboardAccess {
    private val manager =
        context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    override fun set(clip: ClipData) = manager.setPrimaryClip(clip)

    override fun primaryClip(): ClipData? = manager.primaryClip

    override fun primaryLabel(): CharSequence? = manager.primaryClipDescription?.label

    override fun clear() {
        // clearPrimaryClip exists only from API 28. Below that, clear does nothing and clearIfOurs
        // leaves the clip in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            manager.clearPrimaryClip()
        }
    }
}
