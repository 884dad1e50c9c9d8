/*
 * From the app's start: a result's summary rows and report (markdown and exact text),
 * an unknown id, output and missing reports; answering a question (refused with a read-only grant
 * until "allow answers" signs in with mcp:reply); copying, sharing as text or file, opening
 * ChatGPT; and the task screen with the server's facts and steps.
 */
package com.belvatec.remdesk

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.work.WorkManager
import com.belvatec.remdesk.auth.SignInStatus
import com.belvatec.remdesk.data.AppPaths
import com.belvatec.remdesk.nav.NotificationRoute
import com.belvatec.remdesk.stubs.BrowserStandIn
import com.belvatec.remdesk.stubs.RemDeskRunner
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * End-to-end tests that start the app through AppDriver, sign in against the stub server, and
 * drive the result, reply, share and task screens by their visible texts. Expected report text is
 * read from stubs/server-data.json by report(), so assertions compare against the file's own
 * lines. started() consumes the next started activity intent, and sent() unwraps the send intent
 * from a share chooser. cleanup() reads the WorkManager unique work named share-cleanup. Each test
 * has its own driver, closed after it.
 */
@RunWith(RemDeskRunner::class)
class ResultJobsTest {
    private val d = AppDriver()

    @After
    fun close() = d.close()

    @Test
    fun resultShowsSummaryRowsMarkdownAndExactTextAndUnknownIdIsNotFound() {
        d.launch().signIn()
        d.click(FIX)
        // Each row is matched as a label text directly followed by its value text; see shows().
        shows(R.string.row_repository, "belvatec/remdesk-server")
        shows(R.string.row_commit, "5fedfd946177caba6747fffb30ff16efb1c291b7")
        shows(R.string.row_run, "run-upl-0103")
        // The cost row shows the formatted upper-bound string rather than the bare number.
        shows(R.string.row_cost, d.str(R.string.cost_upper_bound, "0.91"))
        shows(R.string.row_task_outcome, OUTCOME)

        d.click(d.str(R.string.tab_full_report))
        // until keeps polling until the rendered heading appears as plain text.
        d.until("the rendered heading") { "Upload retry backoff" in d.texts() }
        d.see("exponentially (1 s, 2 s, 4 s, ...) and stop growing at 30 s.")
        d.click(d.str(R.string.toggle_exact_text))
        // The exact-text toggle shows the whole raw report as one text node, equal to the served
        // lines each ending in a newline.
        d.until("the exact text") { report("itm-upl-0103") in d.texts() }

        // An id absent from the server data, delivered like a notification intent, leads to the
        // not-found state.
        d.main.newIntent(NotificationRoute.openResultIntent(d.app, "itm-gone-0000", "nonce-unknown"))
        d.see(d.str(R.string.result_not_found))
    }

    @Test
    fun outputReportIsCutAndCopiedAsIncompleteAndMissingReportDisablesCopy() {
        d.launch().signIn()
        // This item's output was cut by the runner, so copying it is flagged as incomplete.
        open("itm-upl-0101")
        d.click(d.str(R.string.tab_process_output))
        d.see(d.str(R.string.warning_cut_by_runner))
        d.click(d.str(R.string.copy_output))
        d.see(d.str(R.string.copied_output), d.str(R.string.copied_incomplete))

        open("itm-deps-0233")
        // This item has no report, so the summary row, the disabled-copy reason and the report tab
        // all say so.
        shows(R.string.row_report, d.str(R.string.report_not_available_short))
        d.see(d.str(R.string.result_copy_disabled, d.str(R.string.report_reason_none)))
        d.click(d.str(R.string.tab_full_report))
        d.see(d.str(R.string.report_not_available))
    }

    @Test
    fun answerIsRefusedWithReadOnlyGrantAndGoesThroughAfterAllowingAnswers() {
        d.launch().signIn()
        d.click(CHANGELOG)
        // The empty answer field.
        d.type("", ANSWER)
        d.click(d.str(R.string.reply_send))
        // The grant from the first sign-in lacks the reply scope, so the server refuses the answer
        // with a scope error.
        d.see(d.str(R.string.reply_error_scope))

        d.click(d.str(R.string.reply_allow))
        // peekNextStartedActivity leaves the browser intent in the queue, so its data can still be
        // read on the next line.
        d.until("the browser to open") { shadowOf(d.app).peekNextStartedActivity() != null }
        val scope = shadowOf(d.app).peekNextStartedActivity().data!!.getQueryParameter("scope")!!
        // The scope parameter is a space-separated list, and it must contain mcp:reply.
        assertTrue(scope, "mcp:reply" in scope.split(' '))
        BrowserStandIn.openLastPage(d.app)?.let { d.main.newIntent(it) }
        // The status returning to Idle marks the end of the new sign-in.
        d.until("the new grant") { d.graph.auth.signInStatus.value == SignInStatus.Idle }

        d.click(d.str(R.string.reply_send))
        // The reloaded item carries the answer the server stored.
        d.see(d.str(R.string.needs_input_answered), d.str(R.string.reply_continues))
        d.gone(d.str(R.string.reply_field))
        d.see(ANSWER)
        // Two POSTs were sent: the refused one and the accepted one.
        assertEquals(2, d.server.requests.count { it == "POST /api/mobile/reply" })
    }

    @Test
    fun copyPutsTheReportOnTheClipboardAndShowsTheSnackbar() {
        d.launch().signIn()
        d.click(FIX)
        d.click(d.str(R.string.copy_full_report))
        val report = report("itm-upl-0103")
        // The snackbar count comes from the plural resource, keyed by the report's character
        // length.
        val count = d.app.resources.getQuantityString(R.plurals.characters_count, report.length, report.length)
        d.see(d.str(R.string.copied_report), count)
        val clipboard = d.app.getSystemService(ClipboardManager::class.java)!!
        assertEquals(report, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun shareSendsShortReportAsTextAndAsFileOnRequestWithCleanupScheduled() {
        d.launch().signIn()
        d.click(FIX)
        val report = report("itm-upl-0103")
        d.click(d.str(R.string.action_share))
        // The first share goes through a chooser that wraps a plain-text send of the whole report.
        val text = sent(started())
        assertEquals("text/plain", text.type)
        assertEquals(report, text.getStringExtra(Intent.EXTRA_TEXT))
        // Sharing as text writes no file, so no cleanup work is queued.
        assertTrue(cleanup().isEmpty())

        d.click(d.str(R.string.action_more))
        d.click(d.str(R.string.action_share_as_file))
        // Sharing as a file passes a content URI from the app's FileProvider authority, not a file
        // URI.
        val uri = sent(started()).getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        assertEquals(d.app.packageName + ".fileprovider", uri.authority)
        // The URI's last segment names a file in the share directory, and that file holds the
        // report text.
        assertEquals(report, File(AppPaths.from(d.app).shareDir, uri.lastPathSegment!!).readText())
        // A cleanup job for the shared file is queued and has not finished yet.
        d.until("the cleanup work") { cleanup().any { !it.state.isFinished } }
    }

    @Test
    fun openInChatGptSaysUnavailableThenOpensTheWebPageThenTheApp() {
        d.launch().signIn()
        d.click(FIX)
        val chatGpt = d.str(R.string.action_open_chatgpt)
        // Nothing resolves: starting an activity throws, as on a device without a handler.
        shadowOf(d.app).checkActivities(true)
        d.click(chatGpt)
        d.see(d.str(R.string.chatgpt_unavailable))

        val pm = shadowOf(d.app.packageManager)
        val browser = ComponentName("org.example.browser", "org.example.browser.Main")
        // A browser that handles https view intents makes the web page the fallback.
        pm.addActivityIfNotPresent(browser)
        pm.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addCategory(Intent.CATEGORY_BROWSABLE)
            addDataScheme("https")
        })
        d.click(chatGpt)
        assertEquals("https://chatgpt.com/", started().dataString)

        // Once a launcher activity for that package exists, the app starts it instead of the web
        // page.
        val app = ComponentName("com.openai.chatgpt", "com.openai.chatgpt.MainActivity")
        pm.addActivityIfNotPresent(app)
        pm.addIntentFilterForActivity(app, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        })
        d.click(chatGpt)
        assertEquals(app, started().component)
    }

    @Test
    fun taskShowsTheServersFactsAndStepsAndAStepOpensItsResult() {
        d.launch().signIn()
        d.click(FIX)
        d.click(d.str(R.string.action_more))
        d.click(d.str(R.string.action_open_task))
        d.see(d.str(R.string.task_title), "tsk-upload-retry", d.str(R.string.task_steps, 4))
        shows(R.string.task_fact_decision, "Cap retries at 30 s with exponential backoff")
        d.see(
            d.str(R.string.task_last_execution, d.str(R.string.exec_running)),
            d.str(R.string.task_cost_total, "1.41", 3, 1),
        )
        // Tapping a step opens its own result, confirmed by that step's run row.
        d.click("Reproduce the flaky upload retry")
        shows(R.string.row_run, "run-upl-0101")
    }

    /** Waits until a summary row shows [label] with [value]. */
    private fun shows(label: Int, value: String) = d.until("${d.str(label)}: $value") {
        // windowed(2) pairs each text with the next one, so the label and its value must be
        // adjacent in node order.
        d.texts().windowed(2).any { it == listOf(d.str(label), value) }
    }

    /** Opens result [id] as a notification would (items low in the inbox may be off screen). */
    private fun open(id: String) {
        d.main.newIntent(NotificationRoute.openResultIntent(d.app, id, "nonce-$id"))
        // Run ids follow item ids with itm- replaced by run-; for example, itm-upl-0101 becomes
        // run-upl-0101, which confirms the right result opened.
        shows(R.string.row_run, id.replace("itm-", "run-"))
    }

    /** The next activity the app started. */
    private fun started(): Intent {
        d.until("an activity to start") { shadowOf(d.app).peekNextStartedActivity() != null }
        // Unlike peek, nextStartedActivity removes the intent, so each call returns the following
        // one.
        return shadowOf(d.app).nextStartedActivity
    }

    /** The send intent inside a started share chooser. */
    private fun sent(chooser: Intent): Intent {
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the actual send intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    /**
     * get() blocks on the WorkManager future; the list is empty when nothing was ever queued under
     * that name.
     */
    private fun cleanup() = WorkManager.getInstance(d.app).getWorkInfosForUniqueWork("share-cleanup").get()

    /** The report the server serves for [id]: the data file's lines, each ending in a newline. */
    private fun report(id: String): String {
        // The path is relative to the test's working directory.
        val items = Json.parseToJsonElement(File("stubs/server-data.json").readText()).jsonObject.getValue("items")
        val item = items.jsonArray.map { it.jsonObject }.first { it.getValue("id").jsonPrimitive.content == id }
        val lines = item.getValue("result").jsonObject.getValue("lines").jsonArray
        // Every line gets a trailing newline: lines a and b become a, newline, b, newline.
        return lines.joinToString("") { it.jsonPrimitive.content + "\n" }
    }

    private companion object {
        /**
         * FIX and CHANGELOG are item titles as the inbox shows them; OUTCOME is the value of the
         * task outcome row.
         */
        const val FIX = "Fix the upload retry backoff"
        const val CHANGELOG = "Pick the changelog format for the 2.4 release notes"
        const val ANSWER = "Keep a Changelog, please."
        const val OUTCOME = "Upload retries back off exponentially up to 30 s; the flaky test passed 50 of 50 runs."
    }
}
