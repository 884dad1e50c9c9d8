/*
 * Stand-ins for the device parts around the app that can't be had under Robolectric: the browser
 * that shows the sign-in page, FCM's token service, and FCM's delivery of a push to the app's
 * messaging service.
 */
package com.belvatec.remdesk.stubs

import android.app.Application
import android.content.Intent
import android.net.Uri
import com.belvatec.remdesk.auth.OAuthRedirectActivity
import com.belvatec.remdesk.push.RemDeskMessagingService
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.Base64
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The browser of the sign-in: loads the page the app opened and follows its redirect back. */
object BrowserStandIn {
    /**
     * Takes the URL the app last opened, fetches it without following redirects, and delivers the
     * Location as a VIEW intent to OAuthRedirectActivity, as a browser would. Returns the intent
     * that OAuthRedirectActivity started (the system delivers it to MainActivity), or null when
     * it relayed nothing.
     */
    fun openLastPage(app: Application): Intent? {
        val page = requireNotNull(shadowOf(app).nextStartedActivity?.data) { "the app opened no page" }
        val conn = URL(page.toString()).openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = false
        val location = try {
            requireNotNull(conn.getHeaderField("Location")) { "no redirect from $page (${conn.responseCode})" }
        } finally {
            conn.disconnect()
        }
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE)
        Robolectric.buildActivity(OAuthRedirectActivity::class.java, view).create()
        return shadowOf(app).nextStartedActivity
    }
}

/** FCM's delivery of a push: calls the app's messaging service as Firebase would. */
object FcmStandIn {
    /** Delivers a data message to a newly created RemDeskMessagingService. */
    fun deliver(data: Map<String, String>) {
        val service = Robolectric.buildService(RemDeskMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("remdesk@fcm.googleapis.com").setData(data).build())
    }
}

/**
 * Stand-in for FCM's token service (Google's push service, absent here): a Robolectric shadow of
 * FirebaseMessaging's token calls. RemDeskRunner installs it for every run.
 */
@Implements(FirebaseMessaging::class)
class FcmTokenStandIn {
    private var token: String? = null

    /** One random token, made on the first call and kept until deleted. */
    @Implementation
    fun getToken(): Task<String> = Tasks.forResult(
        token ?: Base64.getUrlEncoder().withoutPadding()
            .encodeToString(ByteArray(32).also(SecureRandom()::nextBytes)).also { token = it },
    )

    /** Forgets the token, so the next getToken makes a new one. */
    @Implementation
    fun deleteToken(): Task<Void> {
        token = null
        return Tasks.forResult(null)
    }
}
