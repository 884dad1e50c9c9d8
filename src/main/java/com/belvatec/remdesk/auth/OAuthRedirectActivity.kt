/*
 * Receives the redirect deep link and forwards the raw URL to MainActivity as an extra under a
 * custom action. Only the target is checked here; state, error and code are not read.
 */
package com.belvatec.remdesk.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.belvatec.remdesk.MainActivity

/**
 * Receives the OAuth redirect deep link, relays the redirected URL to
 * [MainActivity] and finishes. It does no token or storage work itself.
 */
public class OAuthRedirectActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only a redirect addressed to the registered redirect URI is relayed.
        val url = intent?.dataString
        if (url != null && OAuthRedirect.hasValidTarget(url, AuthConfig.REDIRECT_URI)) {
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity on its task instead of
            // stacking a new one, and NEW_TASK lets it start from this separate entry activity.
            startActivity(
                Intent(this, MainActivity::class.java)
                    .setAction(ACTION_OAUTH_REDIRECT)
                    .putExtra(EXTRA_REDIRECT_URL, url)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP or
                            Intent.FLAG_ACTIVITY_NEW_TASK,
                    ),
            )
        }
        // finish runs whether or not the URL was relayed, so a rejected redirect just closes this
        // screen.
        finish()
    }

    public companion object {
        public const val ACTION_OAUTH_REDIRECT: String = "com.belvatec.remdesk.action.OAUTH_REDIRECT"

        public const val EXTRA_REDIRECT_URL: String = "redirect_url"
    }
}
