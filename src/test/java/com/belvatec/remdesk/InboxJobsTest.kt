/*
 * From the app's start: the inbox (refresh newest first, the Needs-you filter,
 * the cached list with the offline banner, read marks), signing out from Settings, and a session
 * whose access token or refresh token the server rejects.
 */
package com.belvatec.remdesk

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import com.belvatec.remdesk.auth.AuthState
import com.belvatec.remdesk.data.AppPaths
import com.belvatec.remdesk.push.Registration
import com.belvatec.remdesk.stubs.RemDeskRunner
import com.belvatec.remdesk.stubs.texts
import com.belvatec.remdesk.ui.format.Formatters
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(RemDeskRunner::class)
class InboxJobsTest {
    private val d = AppDriver()

    @After
    fun close() = d.close()

    @Test
    fun refreshListsNewestFirstFiltersKeepsCacheOfflineAndMarksRead() {
        d.launch().signIn()
        d.see(BENCH)
        d.server.publish("""{"id": "itm-new-0999", "title": "$NEWEST", "execution": "completed"}""")
        d.click(d.str(R.string.action_refresh))
        d.see(NEWEST)
        val shown = d.texts().filter { it in NEWEST_FIRST }
        assertTrue(shown.size >= 4)
        assertEquals(NEWEST_FIRST.take(shown.size), shown)

        d.click(d.str(R.string.filter_needs_you))
        d.see(CHANGELOG, "Choose the retry cap for uploads")
        d.gone(BENCH)
        d.click(d.str(R.string.filter_all))

        // Opening an item marks it read; the others stay unread.
        assertTrue(d.str(R.string.unread_label) in row(BENCH))
        d.click(BENCH)
        d.see(d.str(R.string.action_back))
        d.until("the read mark") { "itm-bench-0720" in d.graph.inbox.state.value.readIds }
        d.click(d.str(R.string.action_back))
        d.see(NEWEST)
        assertFalse(d.str(R.string.unread_label) in row(BENCH))
        assertTrue(d.str(R.string.unread_label) in row(NEWEST))

        d.server.stop()
        val synced = d.graph.inbox.state.value.syncedAtMillis!!
        d.click(d.str(R.string.action_refresh))
        d.see(d.str(R.string.banner_offline, Formatters.clock(synced)), NEWEST, BENCH)
    }

    @Test
    fun signOutFromSettingsRevokesAtTheServerAndWipesTheSession() {
        d.launch().signIn()
        d.see(BENCH)
        val paths = AppPaths.from(d.app)
        val account = paths.accountDir(d.graph.auth.peekAccountKey()!!)
        assertTrue(paths.sessionFile.exists() && account.exists())
        val before = d.server.requests.size

        d.click(d.str(R.string.action_more))
        d.click(d.str(R.string.settings_title))
        d.click(d.str(R.string.settings_sign_out))
        d.see(d.str(R.string.sign_out_confirm_title))
        clickLast(d.str(R.string.settings_sign_out))
        d.see(d.str(R.string.login_explanation), d.str(R.string.login_sign_in))

        assertEquals(AuthState.SignedOut(), d.graph.auth.state.value)
        assertFalse(paths.sessionFile.exists() || account.exists())
        // The device is revoked with the access token before the refresh token is revoked.
        val calls = d.server.requests.drop(before)
        val device = calls.indexOf("POST /api/mobile/devices")
        assertTrue(calls.toString(), device >= 0 && calls.indexOf("POST /oauth/revoke") > device)
    }

    @Test
    fun rejectedAccessTokenIsRefreshedOnceAndRefusedRefreshSignsOutExpired() {
        d.launch().signIn()
        d.see(BENCH)
        // The session fetch runs once per ten minutes, and the push set-up it starts registers the
        // device; after both they stay out of the way.
        d.until("the push set-up") { d.graph.push.status.value.registration == Registration.Registered }
        d.server.expireAccessTokens()
        d.server.publish("""{"id": "itm-new-0999", "title": "$NEWEST", "execution": "completed"}""")
        val before = d.server.requests.size
        d.click(d.str(R.string.action_refresh))
        d.see(NEWEST)
        assertEquals(
            listOf("GET /api/mobile/inbox", "POST /oauth/token", "GET /api/mobile/inbox"),
            d.server.requests.drop(before),
        )

        d.server.revokeRefreshTokens()
        d.server.expireAccessTokens()
        d.click(d.str(R.string.action_refresh))
        d.see(d.str(R.string.login_expired), d.str(R.string.login_sign_in))
        assertEquals(AuthState.SignedOut(expired = true), d.graph.auth.state.value)
    }

    /** The texts of the inbox row whose title is [title]. */
    private fun row(title: String): List<String> {
        val label = d.nodes().first { title in it.texts() }
        val card = generateSequence(label) { it.parent }.first { it.config.getOrNull(SemanticsActions.OnClick) != null }
        return all(card).flatMap { it.texts() }
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)

    /** Clicks the last control showing [text], as in a dialog over a screen that shows it too. */
    private fun clickLast(text: String) {
        val node = d.nodes().last { n -> n.texts().any { it.contains(text) } }
        generateSequence(node) { it.parent }.first { it.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
    }

    private companion object {
        const val NEWEST = "Rebase the release branch"
        const val BENCH = "Benchmark inbox sync on a 2,000-item journal"
        const val CHANGELOG = "Pick the changelog format for the 2.4 release notes"

        /** The data file's titles by seq, newest first, after the published item. */
        val NEWEST_FIRST = listOf(
            NEWEST, BENCH, "Open the pull request for the upload fix", CHANGELOG,
            "Fix the upload retry backoff", "Evict stale result pages from the cache",
            "Choose the retry cap for uploads",
        )
    }
}
