/*
 * ReportSharer's inline-vs-file rule: up to ShareMode.MAX_INLINE_BYTES of UTF-8 goes as text;
 * beyond that (counted in bytes, not characters) or when forced, the report is written to the
 * share cache and served through the FileProvider with a read grant on both intents.
 */
package com.belvatec.remdesk.share

import android.content.Intent
import android.net.Uri
import com.belvatec.remdesk.RemDeskApp
import com.belvatec.remdesk.api.InboxItem
import com.belvatec.remdesk.api.ReportInfo
import com.belvatec.remdesk.stubs.RemDeskRunner
import com.belvatec.remdesk.stubs.startProviders
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(RemDeskRunner::class)
class ReportSharerTest {
    private val app = RuntimeEnvironment.getApplication() as RemDeskApp
    private val item = InboxItem(id = "abcdef1234567890")

    init {
        startProviders()
    }

    private fun sent(chooser: Intent): Intent {
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    @Test
    fun reportUpToTheLimitIsTextAndBeyondOrForcedIsAFile() {
        val sharer = app.graph.sharer
        val limit = ShareMode.MAX_INLINE_BYTES
        val inline = sent(sharer.prepare(item, "x".repeat(limit)))
        assertEquals("text/plain", inline.type)
        assertEquals("x".repeat(limit), inline.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals(null, inline.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))

        // Fewer characters than the limit, but more bytes.
        val long = "é".repeat(limit / 2 + 1)
        val output = item.copy(report = ReportInfo(kind = ReportInfo.KIND_OUTPUT))
        for ((text, prepare) in listOf(long to { sharer.prepare(output, long) }, "short" to { sharer.prepare(item, "short", true) })) {
            val chooser = prepare()
            val send = sent(chooser)
            assertEquals("text/markdown", send.type)
            assertEquals(null, send.getStringExtra(Intent.EXTRA_TEXT))
            val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            assertEquals(app.packageName + ".fileprovider", uri.authority)
            for (intent in listOf(send, chooser)) {
                assertEquals(uri, intent.clipData!!.getItemAt(0).uri)
                assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            }
            assertTrue(text == File(app.cacheDir, "shared/report-abcdef123456.md").readText())
        }
        // An output delivery is titled apart from a result report.
        assertNotEquals(
            sent(sharer.prepare(item, "r")).getStringExtra(Intent.EXTRA_SUBJECT),
            sent(sharer.prepare(output, "r")).getStringExtra(Intent.EXTRA_SUBJECT),
        )
    }
}
