/*
 * Clipboard interface that ReportClipboard writes, reads back and clears through;
 * SystemClipboardAccess backs it by default.
 */
package com.belvatec.remdesk.share

import android.content.ClipData

/**
 * The clipboard operations [ReportClipboard] relies on.
 */
interface ClipboardAccess {
    fun set(clip: ClipData)
    fun primaryClip(): ClipData?
    fun primaryLabel(): CharSequence?
    fun clear()
}
