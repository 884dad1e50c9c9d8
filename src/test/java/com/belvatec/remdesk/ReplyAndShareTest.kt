/*
 * The rules under answering and copying: the answer's UTF-8 byte limit on the trimmed text, and
 * ReportClipboard's read-back check and clearing only the app's own clip.
 */
package com.belvatec.remdesk

import android.content.ClipData
import android.content.ClipDescription
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.belvatec.remdesk.share.ClipboardAccess
import com.belvatec.remdesk.share.CopyOutcome
import com.belvatec.remdesk.share.ReportClipboard
import com.belvatec.remdesk.stubs.RemDeskRunner
import com.belvatec.remdesk.stubs.texts
import com.belvatec.remdesk.ui.result.REPLY_MAX_BYTES
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Tests the answer field's byte counter through the running app, and ReportClipboard directly
 * against a fake ClipboardAccess. The first test types into the answer field, then reads the
 * counter text and checks whether the send button is enabled. The second test changes the fake's
 * read-back function and refusal flag between copies, so each CopyOutcome depends only on what the
 * fake returns or throws. Each test gets a fresh AppDriver, which is closed after it.
 */
@RunWith(RemDeskRunner::class)
class ReplyAndShareTest {
    /**
     * JUnit builds a new instance for each test, so every test drives its own app, and close()
     * releases it after the test.
     */
    private val d = AppDriver()

    @After
    fun close() = d.close()

    @Test
    fun answerCountsUtf8BytesOfTheTrimmedTextUpTo4000() {
        d.launch().signIn()
        d.click("Pick the changelog format for the 2.4 release notes")
        // The empty answer field.
        d.type("", "   ")
        // Three spaces trim to an empty answer, so the counter reads 0 and send is off.
        d.see(d.str(R.string.reply_counter, 0, REPLY_MAX_BYTES))
        assertFalse(sendEnabled())
        // 2000 two-byte characters, padded with spaces, make exactly 4000 bytes; one more is over.
        d.type("   ", " " + "č".repeat(2000) + " ")
        // Trimming drops the two outer spaces, leaving 2000 × 2 = 4000 bytes; send is still
        // enabled at exactly 4000, so the limit is inclusive.
        d.see(d.str(R.string.reply_counter, 4000, REPLY_MAX_BYTES))
        assertTrue(sendEnabled())
        d.type("č", "č".repeat(2001))
        // 2001 × 2 = 4002 bytes, two over 4000: the counter still shows the real count, but send
        // turns off.
        d.see(d.str(R.string.reply_counter, 4002, REPLY_MAX_BYTES))
        assertFalse(sendEnabled())
    }

    @Test
    fun copyIsCheckedByReadingItBackAndOnlyTheAppsClipIsCleared() {
        val access = FakeClipboard()
        val clipboard = ReportClipboard(d.app, access)
        // The outcome carries 6, the length of résumé in characters, not its 8 UTF-8 bytes.
        assertEquals(CopyOutcome.Copied(6), clipboard.copy("résumé"))
        assertTrue(access.clip!!.description.extras.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))

        // Other text of the same length, nothing, or a refused write all fail.
        access.readBack = { ClipData.newPlainText("other", "resume") }
        // The read-back has the same length but different text, and the copy still fails, so the
        // check compares the text itself.
        assertEquals(CopyOutcome.Failed, clipboard.copy("résumé"))
        access.readBack = { null }
        // An empty clipboard after the write also counts as a failure.
        assertEquals(CopyOutcome.Failed, clipboard.copy("résumé"))
        access.readBack = { it }
        // With the identity read-back restored, only the refusal is tested: set throws
        // SecurityException, and copy reports Failed instead of letting it escape.
        access.refuse = true
        assertEquals(CopyOutcome.Failed, clipboard.copy("x"))

        // A clip written directly, with its own label, stands for another app's content.
        access.clip = ClipData.newPlainText("another app", "x")
        clipboard.clearIfOurs()
        // The foreign clip survives clearIfOurs untouched.
        assertEquals("x", access.clip!!.getItemAt(0).text)
        access.refuse = false
        clipboard.copy("résumé")
        clipboard.clearIfOurs()
        // After a successful copy the clip is the app's own, and clearIfOurs removes it through
        // clear().
        assertNull(access.clip)
    }

    private fun sendEnabled(): Boolean {
        // The label's node is found by its text, then the walk goes up through its parents to the
        // nearest node with a click action; first throws if there is none.
        val label = d.nodes().first { d.str(R.string.reply_send) in it.texts() }
        val button = generateSequence(label) { it.parent }
            .first { it.config.getOrNull(SemanticsActions.OnClick) != null }
        // A disabled button carries the Disabled property, so its absence means enabled.
        return button.config.getOrNull(SemanticsProperties.Disabled) == null
    }

    /** A clipboard whose read-back and writes the test controls. */
    private class FakeClipboard : ClipboardAccess {
        /**
         * Holds whatever set last stored; tests also assign it directly to stand for another app's
         * clip.
         */
        var clip: ClipData? = null
        /**
         * Decides what primaryClip returns for the stored clip: identity by default, or replaced
         * to return changed or missing content.
         */
        var readBack: (ClipData) -> ClipData? = { it }
        /**
         * When true, set throws SecurityException and leaves the stored clip as it was.
         */
        var refuse = false

        override fun set(clip: ClipData) {
            if (refuse) throw SecurityException("refused")
            this.clip = clip
        }

        /**
         * Null when nothing is stored; otherwise readBack decides the result.
         */
        override fun primaryClip() = clip?.let(readBack)
        override fun primaryLabel() = clip?.description?.label
        override fun clear() {
            clip = null
        }
    }
}
