/*
 * The app's one set of long-lived objects, built once from the application Context by RemDeskApp
 * and read by the ViewModels, the workers and the messaging service. Each member is the existing
 * class, built from its constructor; sign-out is joined here from the members it clears.
 */
package com.belvatec.remdesk

import android.content.Context
import com.belvatec.remdesk.api.ApiClient
import com.belvatec.remdesk.api.remDeskJson
import com.belvatec.remdesk.auth.AuthConfig
import com.belvatec.remdesk.auth.AuthRepository
import com.belvatec.remdesk.auth.ClientRegistry
import com.belvatec.remdesk.auth.KeystoreSecretBox
import com.belvatec.remdesk.auth.LocalWipe
import com.belvatec.remdesk.auth.PendingAuthStore
import com.belvatec.remdesk.auth.SignOutCoordinator
import com.belvatec.remdesk.auth.SignOutRemote
import com.belvatec.remdesk.auth.TokenStore
import com.belvatec.remdesk.data.AccountStorage
import com.belvatec.remdesk.data.AppPaths
import com.belvatec.remdesk.data.AppSettings
import com.belvatec.remdesk.data.InboxRepository
import com.belvatec.remdesk.data.ResultRepository
import com.belvatec.remdesk.nav.PendingDestinationStore
import com.belvatec.remdesk.push.InstallationId
import com.belvatec.remdesk.push.Notifier
import com.belvatec.remdesk.push.PushManager
import com.belvatec.remdesk.push.SessionSync
import com.belvatec.remdesk.push.SyncScheduler
import com.belvatec.remdesk.share.ReportClipboard
import com.belvatec.remdesk.share.ReportSharer
import com.belvatec.remdesk.share.ShareCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import okhttp3.OkHttpClient

/**
 * The app's dependency graph: one instance per process, held by [RemDeskApp.graph].
 */
class AppGraph(context: Context) {
    /** A scope that outlives every ViewModel, for work a closed screen must not cancel. */
    val appScope: CoroutineScope = MainScope()

    private val json = remDeskJson
    private val http = OkHttpClient()
    private val paths = AppPaths.from(context)
    private val storage = AccountStorage(paths, json)
    private val installation = InstallationId(paths)

    /** Sign-in, the stored session and its tokens. */
    val auth = AuthRepository(
        http,
        json,
        TokenStore(paths, KeystoreSecretBox(), json),
        ClientRegistry(paths, json),
        PendingAuthStore(paths, json),
        AuthConfig.REDIRECT_URI,
    )

    /** The server's mobile API, signed in through [auth]. */
    val api = ApiClient(http, json, auth)

    /** The inbox list, its cache and read marks. */
    val inbox = InboxRepository(api, auth, storage, json)

    /** Single results, cached in memory. */
    val results = ResultRepository(api)

    /** A result to open once sign-in completes. */
    val pendingDestination = PendingDestinationStore(paths, json)

    /** Firebase set-up and the device's push registration. */
    val push = PushManager(context, paths, json, api, installation)

    /** The session fetch that configures [push]. */
    val sessionSync = SessionSync(api, push)

    /** Tray notifications for new results of the signed-in account. */
    val notifier = Notifier(context, storage, auth::peekAccountKey)

    /** The background work: sync, token registration and share cleanup. */
    val scheduler = SyncScheduler(context)

    /** The app-local settings. */
    val settings = AppSettings(paths, json)

    /** Copies reports to the clipboard. */
    val clipboard = ReportClipboard(context)

    /** The report files handed to other apps. */
    val shareCache = ShareCache(paths)

    /** Prepares the share sheet for a report. */
    val sharer = ReportSharer(context, shareCache)

    /** Signs out: revokes the device and the token, wipes local data and clears memory. */
    val signOut = SignOutCoordinator(
        remote = object : SignOutRemote {
            override suspend fun revokeDevice() {
                api.revokeDevice(installation.get())
            }

            override suspend fun deleteFcmToken() {
                push.deleteTokenAndConfig()
            }

            override suspend fun revokeRefreshToken() {
                auth.revokeRefreshToken()
            }
        },
        wipe = LocalWipe(paths, storage, notifier::cancelAll, scheduler, clipboard),
        currentAccountKey = auth::peekAccountKey,
        clearMemory = {
            inbox.reset()
            results.clear()
            push.reset()
            sessionSync.reset()
        },
        finishLocalSignOut = auth::clearLocal,
    )
}
