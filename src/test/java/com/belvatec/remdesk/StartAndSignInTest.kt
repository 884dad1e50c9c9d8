/*
 * The app's start (login when signed out, the inbox with a stored session) and
 * signing in against the server.
 */
package com.belvatec.remdesk

import com.belvatec.remdesk.stubs.RemDeskRunner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(RemDeskRunner::class)
class StartAndSignInTest {
    private val d = AppDriver()

    @After
    fun close() = d.close()

    @Test
    fun signsInFromLoginAndStartsAtInboxWithTheStoredSession() {
        d.launch()
        d.see(d.str(R.string.login_explanation), d.str(R.string.login_sign_in))
        d.signIn()
        d.see("Choose the retry cap for uploads")
        assertTrue(d.server.requests.containsAll(listOf("POST /oauth/register", "GET /oauth/authorize", "POST /oauth/token")))

        // A new process: the graph is built again and reads the stored session.
        d.main.pause().stop().destroy()
        d.app.onCreate()
        d.launch()
        d.see(d.str(R.string.inbox_title))
    }

    @Test
    fun malformedServerShowsInvalidServerAndOpensNothing() {
        d.launch()
        d.type(BuildConfig.DEFAULT_SERVER, "not a url")
        d.click(d.str(R.string.login_sign_in))
        d.see(d.str(R.string.signin_error_invalid_server))
        assertEquals(null, shadowOf(d.app).nextStartedActivity)
    }
}
