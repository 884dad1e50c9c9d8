/*
 * Drives the app as a user would under Robolectric: starts the server stand-in and the app's own
 * start (RemDeskApp + MainActivity), reads and clicks what the Compose screens show, and signs in
 * through the browser stand-in.
 */
package com.belvatec.remdesk

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.annotation.StringRes
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.belvatec.remdesk.auth.AuthState
import com.belvatec.remdesk.stubs.BrowserStandIn
import com.belvatec.remdesk.stubs.RemDeskServer
import com.belvatec.remdesk.stubs.pump
import com.belvatec.remdesk.stubs.semanticsNodes
import com.belvatec.remdesk.stubs.startProviders
import com.belvatec.remdesk.stubs.texts
import java.io.File
import java.time.Duration
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** One app and one server (serving [dataFile]) for a test; [close] stops the server. */
@OptIn(InternalComposeUiApi::class)
class AppDriver(dataFile: File = File("stubs/server-data.json")) : AutoCloseable {
    val server = RemDeskServer(dataFile)
    val url = server.start()
    val app = RuntimeEnvironment.getApplication() as RemDeskApp
    val graph: AppGraph get() = app.graph
    lateinit var main: ActivityController<MainActivity>

    init {
        // As Compose's own test host does: infinite animations (a popup's position polling, a
        // spinner) wait instead of running a frame loop that the test's looper never leaves.
        WindowRecomposerPolicy.setFactory { root ->
            root.createLifecycleAwareWindowRecomposer(object : InfiniteAnimationPolicy {
                override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
            })
        }
        startProviders()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Launches MainActivity (with [intent], as the launcher or a notification would). */
    fun launch(intent: Intent? = null): AppDriver {
        main = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return this
    }

    /** The app's string [id], formatted with [args]. */
    fun str(@StringRes id: Int, vararg args: Any): String = app.getString(id, *args)

    /** Every semantics node on screen: the activity, its dialogs and popups. */
    fun nodes(): List<SemanticsNode> = windowRoots().flatMap(::semanticsNodes)

    /** Every text on screen. */
    fun texts(): List<String> = nodes().flatMap { it.texts() }

    /** Pumps the app until [cond] holds, failing after 10 s with what the screen shows. */
    fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what; screen: ${texts()}")
            pump(windowRoots())
            Thread.sleep(5)
        }
    }

    /** Waits until each of [texts] shows (a text contains it). */
    fun see(vararg texts: String) = until("${texts.toList()}") {
        val shown = texts()
        texts.all { t -> shown.any { it.contains(t) } }
    }

    /** Waits until [text] no longer shows. */
    fun gone(text: String) = until("$text to go") { texts().none { it.contains(text) } }

    /** Clicks the control that shows [text] (its text or content description). */
    fun click(text: String) {
        see(text)
        val node = nodes().first { n -> n.texts().any { it.contains(text) } && clickable(n) != null }
        clickable(node)!!.config[SemanticsActions.OnClick].action!!.invoke()
        pump(windowRoots())
    }

    /** Types [value] into the text field that shows [current]. */
    fun type(current: String, value: String) {
        val isField = { n: SemanticsNode -> n.texts().any { it.contains(current) } && n.config.getOrNull(SemanticsActions.SetText) != null }
        until("a field showing \"$current\"") { nodes().any(isField) }
        val field = nodes().first(isField)
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        pump(windowRoots())
    }

    /** Signs in from the login screen with the server's URL, through the browser stand-in. */
    fun signIn() {
        type(BuildConfig.DEFAULT_SERVER, url)
        click(str(R.string.login_sign_in))
        until("the browser to open") { shadowOf(app).peekNextStartedActivity() != null }
        BrowserStandIn.openLastPage(app)?.let { main.newIntent(it) }
        until("sign-in") { graph.auth.state.value is AuthState.SignedIn }
        see(str(R.string.inbox_title))
    }

    /**
     * Closes the app and runs the work it still has queued, then stops the server. Robolectric
     * drops the main looper's messages after a test, and a dropped Compose dispatch leaves the next
     * test's screens without recomposition.
     */
    override fun close() {
        if (::main.isInitialized && !main.get().isDestroyed) main.pause().stop().destroy()
        graph.appScope.cancel()
        val looper = shadowOf(Looper.getMainLooper())
        for (step in 1..50) {
            pump(windowRoots())
            if (looper.nextScheduledTaskTime == Duration.ZERO) break
        }
        server.stop()
    }

    private fun clickable(node: SemanticsNode): SemanticsNode? {
        var n: SemanticsNode? = node
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        return n
    }

    @Suppress("UNCHECKED_CAST")
    private fun windowRoots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        return synchronized(views) { views.toList() }
    }
}
