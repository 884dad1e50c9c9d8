/*
 * The app's one activity: shows RemDeskRoot with the AppGraph provided, and hands the intents it
 * receives (a tapped result notification, a relayed OAuth redirect) to AppViewModel.
 */
package com.belvatec.remdesk

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.CompositionLocalProvider
import com.belvatec.remdesk.auth.OAuthRedirectActivity
import com.belvatec.remdesk.nav.AppViewModel
import com.belvatec.remdesk.nav.NotificationRoute
import com.belvatec.remdesk.ui.RemDeskRoot
import com.belvatec.remdesk.ui.theme.RemDeskTheme

/** Hosts the Compose UI and routes notification and sign-in intents to [AppViewModel]. */
class MainActivity : ComponentActivity() {
    private val graph: AppGraph get() = (application as RemDeskApp).graph

    private val appViewModel: AppViewModel by viewModels { AppViewModel.factory(graph) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            RemDeskTheme {
                CompositionLocalProvider(LocalAppGraph provides graph) {
                    RemDeskRoot(appViewModel)
                }
            }
        }
        // A recreated activity was already handed its intent.
        if (savedInstanceState == null) handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent?) {
        when (intent?.action) {
            NotificationRoute.ACTION_OPEN_RESULT ->
                NotificationRoute.parse(
                    intent.getStringExtra(NotificationRoute.EXTRA_REF),
                    intent.getStringExtra(NotificationRoute.EXTRA_NONCE),
                )?.let(appViewModel::onOpenResult)
            OAuthRedirectActivity.ACTION_OAUTH_REDIRECT ->
                intent.getStringExtra(OAuthRedirectActivity.EXTRA_REDIRECT_URL)
                    ?.let(appViewModel::onOAuthRedirect)
        }
    }
}
