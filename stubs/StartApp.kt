/*
 * The start command's runner. Robolectric is the app's host here: this starts the RemDesk server
 * stand-in, launches RemDeskApp + MainActivity, waits for the first screen and prints its texts
 * and the server's URL (the URL to sign in with).
 */
package com.belvatec.remdesk.stubs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.core.content.FileProvider
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.belvatec.remdesk.MainActivity
import com.google.firebase.FirebaseApp
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Runs [AppHost] and exits with its outcome. */
fun main() {
    val result = JUnitCore.runClasses(AppHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** Starts the server and the app, and prints what the first screen shows. */
@RunWith(RemDeskRunner::class)
class AppHost {
    @Test
    fun start() {
        val server = RemDeskServer()
        val url = server.start()
        startProviders()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val texts = awaitTexts(activity) { it.isNotEmpty() }
        println("RemDesk server stand-in: $url")
        println("First screen:")
        texts.forEach { println("  $it") }
        server.stop()
    }
}

/**
 * Creates the manifest's androidx.startup provider (WorkManager, ProcessLifecycleOwner), which the
 * system creates at process start and Robolectric does not. Robolectric gives each run a new app
 * in the same JVM, so the per-process singletons of androidx.startup, WorkManager and Firebase's
 * apps, and FileProvider's cache of folder roots, start empty too, as in a new process.
 */
fun startProviders() {
    AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    for (name in listOf("sDefaultInstance", "sDelegatedInstance")) {
        WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
    FirebaseApp.clearInstancesForTest()
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.belvatec.remdesk.debug.androidx-startup")
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/**
 * Runs the main looper for [millis] of app time, letting frames and posted work run, then lays
 * out the Compose roots under [windows] that changed.
 */
fun pump(windows: List<View>, millis: Long = 20) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    windows.forEach { composeRoots(it).forEach(ViewRootForTest::measureAndLayoutForTest) }
}

/** The Compose roots under [root] (an activity's or a dialog's window). */
fun composeRoots(root: View): List<ViewRootForTest> = when (root) {
    is ViewRootForTest -> listOf(root)
    is ViewGroup -> (0 until root.childCount).flatMap { composeRoots(root.getChildAt(it)) }
    else -> emptyList()
}

/** The semantics nodes of every Compose root under [root]. */
fun semanticsNodes(root: View): List<SemanticsNode> =
    composeRoots(root).flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }

/** The texts of a node: its text, its editable text and its content description. */
fun SemanticsNode.texts(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

/** Pumps the app until the texts on [activity]'s screen satisfy [until] (10 s at most). */
fun awaitTexts(activity: Activity, until: (List<String>) -> Boolean): List<String> {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        pump(listOf(activity.window.decorView))
        val texts = semanticsNodes(activity.window.decorView).flatMap { it.texts() }
        if (until(texts) || System.currentTimeMillis() > end) return texts
        Thread.sleep(10)
    }
}
