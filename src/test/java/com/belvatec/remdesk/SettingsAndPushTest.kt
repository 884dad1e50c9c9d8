/*
 * Settings (account, the background-check switch and its periodic sync
 * work), an inbox push whose notification opens the result (also through sign-in), the push set-up
 * from the session's FCM section, and the background sync worker notifying newly arrived items.
 */
package com.belvatec.remdesk

import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.belvatec.remdesk.data.AppPaths
import com.belvatec.remdesk.nav.NotificationRoute
import com.belvatec.remdesk.stubs.BrowserStandIn
import com.belvatec.remdesk.stubs.FcmStandIn
import com.belvatec.remdesk.stubs.RemDeskRunner
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RemDeskRunner::class)
class SettingsAndPushTest {
    private var dataFile = File("stubs/server-data.json")
    private val d by lazy { AppDriver(dataFile) }

    @After
    fun close() = d.close()

    private val notifications get() = shadowOf(d.app.getSystemService(NotificationManager::class.java)).allNotifications

    /** The ref a posted notification opens. */
    private fun ref(index: Int) =
        shadowOf(notifications[index].contentIntent).savedIntent.getStringExtra(NotificationRoute.EXTRA_REF)

    private fun work(name: String): List<WorkInfo> = WorkManager.getInstance(d.app).getWorkInfosForUniqueWork(name).get()

    private fun periodicSyncScheduled() = work("inbox-sync-periodic").any { !it.state.isFinished }

    /**
     * Makes the device online: Robolectric's default network is not validated, so network-bound
     * work would never run.
     */
    private fun goOnline() {
        val cm = d.app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
    }

    private fun openSettings() {
        d.click(d.str(R.string.action_more))
        d.click(d.str(R.string.settings_title))
        d.see(d.str(R.string.settings_account))
    }

    @Test
    fun settingsShowAccountAndTheSwitchSchedulesAndCancelsPeriodicSync() {
        goOnline()
        d.launch()
        d.signIn()
        d.until("the periodic sync") { periodicSyncScheduled() }
        openSettings()
        d.see(d.url, d.graph.auth.currentSession()!!.clientId)
        d.click(d.str(R.string.settings_background))
        d.until("the periodic sync to be cancelled") { !periodicSyncScheduled() }
        d.click(d.str(R.string.settings_background))
        d.until("the periodic sync again") { periodicSyncScheduled() }
    }

    @Test
    fun inboxPushNotifiesAndOpensTheResultAboveInboxAlsoThroughSignIn() {
        // Signed out, the notification's intent makes the ref wait on the login screen.
        d.launch(NotificationRoute.openResultIntent(d.app, "itm-lint-0412", "nonce-signed-out"))
        d.see(d.str(R.string.login_sign_in))
        // Signing in (as AppDriver.signIn, but the result opens instead of the inbox).
        d.type(BuildConfig.DEFAULT_SERVER, d.url)
        d.click(d.str(R.string.login_sign_in))
        d.until("the browser to open") { shadowOf(d.app).peekNextStartedActivity() != null }
        BrowserStandIn.openLastPage(d.app)?.let { d.main.newIntent(it) }
        d.see("run-lint-0412")
        d.click(d.str(R.string.action_back))
        d.see(d.str(R.string.inbox_title))
        d.gone("run-lint-0412")

        // Signed in, a push posts one notification; its intent opens that result above the inbox.
        FcmStandIn.deliver(mapOf("kind" to "inbox", "ref" to "itm-upl-0103"))
        assertEquals(1, notifications.size)
        // A repeated push for that ref, a push of another kind and a malformed ref post nothing.
        FcmStandIn.deliver(mapOf("kind" to "inbox", "ref" to "itm-upl-0103"))
        FcmStandIn.deliver(mapOf("kind" to "task", "ref" to "itm-mig-0307"))
        FcmStandIn.deliver(mapOf("kind" to "inbox", "ref" to "itm/../0307"))
        assertEquals(1, notifications.size)
        d.main.newIntent(shadowOf(notifications[0].contentIntent).savedIntent)
        d.see("run-upl-0103")
        d.click(d.str(R.string.action_back))
        d.see(d.str(R.string.inbox_title))
        d.gone("run-upl-0103")
    }

    @Test
    fun sessionConfiguresPushAndTheDeviceRegistersItsToken() {
        d.launch()
        d.signIn()
        openSettings()
        d.see(d.str(R.string.settings_push_configured), d.str(R.string.settings_registered))
        d.gone(d.str(R.string.settings_last_error))
        assertTrue("POST /api/mobile/devices" in d.server.requests)
        assertEquals(listOf(FirebaseMessaging.getInstance().token.result), d.server.registeredTokens.values.toList())
    }

    @Test
    fun anotherFcmProjectInTheSessionIsStoredAndAsksForARestart() {
        // As at a start: Firebase runs with the project that an earlier session stored.
        val stored = AppPaths.from(d.app).pushConfigFile
        stored.writeText("""{"project_id": "old", "application_id": "1:1:android:1", "api_key": "old", "sender_id": "1"}""")
        d.graph.push.initFromStoredConfig()
        d.launch()
        d.signIn()
        openSettings()
        d.see(d.str(R.string.settings_restart_required))
        assertTrue("remdesk-stub" in stored.readText())
    }

    @Test
    fun pushDisabledInTheSessionShowsTheNotConfiguredBanner() {
        dataFile = File.createTempFile("server-data", ".json").apply {
            deleteOnExit()
            writeText(File("stubs/server-data.json").readText().replace("\"enabled\": true", "\"enabled\": false"))
        }
        d.launch()
        d.signIn()
        d.see(d.str(R.string.banner_push_not_configured))
    }

    @Test
    fun backgroundSyncRefreshesTheInboxAndNotifiesOnlyNewItems() {
        goOnline()
        d.launch()
        d.signIn()
        d.see("Choose the retry cap for uploads")
        // The app leaves the screen; then a result arrives on the server.
        d.main.pause().stop().destroy()
        d.until("the app in the background") {
            !ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        }
        d.server.publish("""{"id": "itm-new-0901", "title": "Tidy the release script", "execution": "completed"}""")
        d.graph.scheduler.enqueueRefreshOnce()
        d.until("the sync to succeed") { work("inbox-sync-once").map { it.state } == listOf(WorkInfo.State.SUCCEEDED) }
        assertEquals(listOf("itm-new-0901"), notifications.indices.map(::ref))
        assertEquals("itm-new-0901", d.graph.inbox.state.value.items.first().id)
    }
}
